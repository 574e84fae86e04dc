package com.torlatec.ironking.model;

/**
 * One analysis category of a monitor: key and unit label it, value is the latest reading,
 * type names the curve to ask for, alarmLevel is "0".."3" or empty.
 */
public class WarningCategoryModel {

    private String id;
    private String key;
    private String unit;
    private double value;
    private String type;
    private String alarmLevel;

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getUnit() {
        return unit;
    }

    public double getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getAlarmLevel() {
        return alarmLevel;
    }
}
