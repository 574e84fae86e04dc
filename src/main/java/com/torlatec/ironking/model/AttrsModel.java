package com.torlatec.ironking.model;

/**
 * One entry of a safety push's attrs JSON array, filled key by key from that array.
 * getTime holds the reading time in epoch milliseconds as text.
 */
public class AttrsModel {

    private String energyFlag;
    private String getTime;
    private String id;
    private String level;
    private String msg;

    public void setEnergyFlag(String energyFlag) {
        this.energyFlag = energyFlag;
    }

    public String getGetTime() {
        return getTime;
    }

    public void setGetTime(String getTime) {
        this.getTime = getTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
