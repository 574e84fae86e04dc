/*
 * Plain bean holding one statistics row: a monitor name, a temp name, a maxAbnormal number and a
 * standard string. Each field is read and written through its own getter and setter, and none of
 * them checks its value.
 */
package com.torlatec.ironking.model;

public class StatisticsModel {
    private String monitorName;
    private String tempName;
    /**
     * Holds 0.0 until set, while the three string fields hold null until set.
     */
    private double maxAbnormal;
    private String standard;

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getTempName() {
        return tempName;
    }

    public void setTempName(String tempName) {
        this.tempName = tempName;
    }

    public double getMaxAbnormal() {
        return maxAbnormal;
    }

    public void setMaxAbnormal(double maxAbnormal) {
        this.maxAbnormal = maxAbnormal;
    }

    public String getStandard() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }
}
