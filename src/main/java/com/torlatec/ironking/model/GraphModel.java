package com.torlatec.ironking.model;

/**
 * One point of a curve: time as yyyyMMddHHmmss, value as text (empty when there is no reading).
 */
public class GraphModel {

    private String time;
    private String value;

    public String getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }
}
