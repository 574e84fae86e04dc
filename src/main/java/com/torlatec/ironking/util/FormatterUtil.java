/*
 * Formats a number with exactly two decimals in the default locale; for example, 2.5 gives "2.50"
 * and 1.234 gives "1.23".
 */
package com.torlatec.ironking.util;

public class FormatterUtil {

    public static String float2StrDecimal2(float value) {
        return String.format("%#.2f", value);
    }

    public static String double2StrDecimal2(double value) {
        return String.format("%#.2f", value);
    }
}
