/*
 * Three periods (day, month and year), each holding the lowercase string that getValue returns.
 */
package com.torlatec.ironking.model;

/**
 * 周期
 */
public enum Cycle {
    DAY("day"),
    MONTH("month"),
    YEAR("year");

    private String value;

    Cycle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
