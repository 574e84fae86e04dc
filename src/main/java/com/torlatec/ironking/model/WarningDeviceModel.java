package com.torlatec.ironking.model;

/**
 * A monitored device. mtype is set by the list that holds it (1 power, 2 water, 3 gas,
 * 4 steam); the three grades come from the monitor warning info of the same terminalId.
 */
public class WarningDeviceModel {

    private String monitorId;
    private String monitorName;
    private String terminalId;
    private String mtype;
    private String tempGrade;
    private String leakageGrade;
    private String electrify;

    public String getMonitorId() {
        return monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public String getMtype() {
        return mtype;
    }

    public void setMtype(String mtype) {
        this.mtype = mtype;
    }

    public String getTempGrade() {
        return tempGrade;
    }

    public void setTempGrade(String tempGrade) {
        this.tempGrade = tempGrade;
    }

    public String getLeakageGrade() {
        return leakageGrade;
    }

    public void setLeakageGrade(String leakageGrade) {
        this.leakageGrade = leakageGrade;
    }

    public String getElectrify() {
        return electrify;
    }

    public void setElectrify(String electrify) {
        this.electrify = electrify;
    }
}
