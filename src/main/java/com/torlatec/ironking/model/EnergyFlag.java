/*
 * Four energy categories, each holding a fixed int code from 1 to 4 that getValue returns.
 */
package com.torlatec.ironking.model;

/**
 * 能源分类
 */
public enum EnergyFlag {
    POWER(1),//电力
    WATER(2),
    GAS(3),//燃气
    HEAT(4);
    private int value;

    EnergyFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
