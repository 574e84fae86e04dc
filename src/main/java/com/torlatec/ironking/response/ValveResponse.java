/*
 * Response body grouping entries into six lists (heat, power, co2, water, gas and coal), all of
 * the same nested PowerBean type. Lists are stored by reference with no copying and are null until
 * set. Each PowerBean describes one monitor: its id and name, an mtype, an init int and a tag
 * string.
 */
package com.torlatec.ironking.response;

import java.util.List;

public class ValveResponse {

    private List<PowerBean> heat;
    private List<PowerBean> power;
    private List<PowerBean> co2;
    private List<PowerBean> water;
    private List<PowerBean> gas;
    private List<PowerBean> coal;

    public List<PowerBean> getHeat() {
        return heat;
    }

    public void setHeat(List<PowerBean> heat) {
        this.heat = heat;
    }

    public List<PowerBean> getPower() {
        return power;
    }

    public void setPower(List<PowerBean> power) {
        this.power = power;
    }

    public List<PowerBean> getCo2() {
        return co2;
    }

    public void setCo2(List<PowerBean> co2) {
        this.co2 = co2;
    }

    public List<PowerBean> getWater() {
        return water;
    }

    public void setWater(List<PowerBean> water) {
        this.water = water;
    }

    public List<PowerBean> getGas() {
        return gas;
    }

    public void setGas(List<PowerBean> gas) {
        this.gas = gas;
    }

    public List<PowerBean> getCoal() {
        return coal;
    }

    public void setCoal(List<PowerBean> coal) {
        this.coal = coal;
    }

    /**
     * Static nested, so instances can be built without an enclosing ValveResponse. It shares
     * monitorId, monitorName and mtype with ValveInfoModel but carries none of its start/end
     * values.
     */
    public static class PowerBean {

        /**
         * No setter checks its value: init defaults to 0 and tag to null.
         */
        private int init;
        private long mtype;
        private long monitorId;
        private String monitorName;
        private String tag;

        public String getTag() {
            return tag;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public long getMonitorId() {
            return monitorId;
        }

        public void setMonitorId(long monitorId) {
            this.monitorId = monitorId;
        }

        public int getInit() {
            return init;
        }

        public void setInit(int init) {
            this.init = init;
        }

        public long getMtype() {
            return mtype;
        }

        public void setMtype(long mtype) {
            this.mtype = mtype;
        }

        public String getMonitorName() {
            return monitorName;
        }

        public void setMonitorName(String monitorName) {
            this.monitorName = monitorName;
        }
    }
}
