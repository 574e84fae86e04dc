package com.torlatec.framework.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Stand-in for the maker's framework piece utils.DecimalUtils: formats a number with a
 * DecimalFormat pattern such as "#0.0", always with '.' as the decimal point.
 */
public final class DecimalUtils {

    private DecimalUtils() {
    }

    public static String format(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }
}
