/*
 * Holds the same six t, o and th start and end values as ValveInfoModel, but as strings with no
 * parsing. AnalyzeWarningGraphResponse carries one of these as warningInfo.
 */
package com.torlatec.ironking.model;

public class WarningModel {

    /**
     * Each value is kept as the string it was set to and stays null until set.
     */
    private String thstart;
    private String ostart;
    private String tend;
    private String oend;
    private String thend;
    private String tstart;

    public String getThstart() {
        return thstart;
    }

    public void setThstart(String thstart) {
        this.thstart = thstart;
    }

    public String getOstart() {
        return ostart;
    }

    public void setOstart(String ostart) {
        this.ostart = ostart;
    }

    public String getTend() {
        return tend;
    }

    public void setTend(String tend) {
        this.tend = tend;
    }

    public String getOend() {
        return oend;
    }

    public void setOend(String oend) {
        this.oend = oend;
    }

    public String getThend() {
        return thend;
    }

    public void setThend(String thend) {
        this.thend = thend;
    }

    public String getTstart() {
        return tstart;
    }

    public void setTstart(String tstart) {
        this.tstart = tstart;
    }
}
