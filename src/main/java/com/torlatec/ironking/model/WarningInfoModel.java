package com.torlatec.ironking.model;

/**
 * The alarm grades of one terminal: temperature, leakage and power-on, each "0".."3".
 */
public class WarningInfoModel {

    private String terminalId;
    private String tempGrade;
    private String leakageGrade;
    private String electrify;

    public String getTerminalId() {
        return terminalId;
    }

    public String getTempGrade() {
        return tempGrade;
    }

    public String getLeakageGrade() {
        return leakageGrade;
    }

    public String getElectrify() {
        return electrify;
    }
}
