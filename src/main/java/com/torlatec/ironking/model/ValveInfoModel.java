/*
 * Serializable bean holding one record: its id, an mtype, a company id, a monitor given by id and
 * name, a warning info given by id and name, and three start/end pairs of doubles named with t, o
 * and th prefixes. Setters store values exactly as given. Nothing checks that a start value lies
 * below its end or that the ids refer to anything. Because it implements Serializable, a whole
 * instance can travel wherever Java serialization is used.
 */
package com.torlatec.ironking.model;

import java.io.Serializable;

public class ValveInfoModel implements Serializable {

    /**
     * Numeric ids hold 0 until set, so an id of 0 cannot be told apart from an unset one.
     */
    private long id;
    private long mtype;
    private long companyId;
    /**
     * This is the first of three start/end pairs. The pairs are independent of one another, and
     * any of them may stay at 0.0.
     */
    private double tstartValue;
    private double tendValue;
    private double ostartValue;
    private double oendValue;
    private double thstartValue;
    private double thendValue;
    private long warningInfoId;
    private String warningInfoName;//预警类型
    private long monitorId;
    private String monitorName;//监控点名称

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(long monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public long getMtype() {
        return mtype;
    }

    public void setMtype(long mtype) {
        this.mtype = mtype;
    }

    public double getOendValue() {
        return oendValue;
    }

    public void setOendValue(double oendValue) {
        this.oendValue = oendValue;
    }

    public double getOstartValue() {
        return ostartValue;
    }

    public void setOstartValue(double ostartValue) {
        this.ostartValue = ostartValue;
    }

    public double getTendValue() {
        return tendValue;
    }

    public void setTendValue(double tendValue) {
        this.tendValue = tendValue;
    }

    public double getThendValue() {
        return thendValue;
    }

    public void setThendValue(double thendValue) {
        this.thendValue = thendValue;
    }

    public double getThstartValue() {
        return thstartValue;
    }

    public void setThstartValue(double thstartValue) {
        this.thstartValue = thstartValue;
    }

    public double getTstartValue() {
        return tstartValue;
    }

    public void setTstartValue(double tstartValue) {
        this.tstartValue = tstartValue;
    }

    public long getWarningInfoId() {
        return warningInfoId;
    }

    public void setWarningInfoId(long warningInfoId) {
        this.warningInfoId = warningInfoId;
    }

    public String getWarningInfoName() {
        return warningInfoName;
    }

    public void setWarningInfoName(String warningInfoName) {
        this.warningInfoName = warningInfoName;
    }
}
