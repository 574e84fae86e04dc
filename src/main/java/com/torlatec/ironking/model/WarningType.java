/*
 * Two warning kinds, ELECTRICITY and TEMP, with no attached values. Their ordinals follow the
 * order of declaration.
 */
package com.torlatec.ironking.model;

/**
 * 安全预警
 */

public enum WarningType {

    ELECTRICITY, TEMP
}
