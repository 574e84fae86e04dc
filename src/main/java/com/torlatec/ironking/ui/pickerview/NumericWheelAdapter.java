/*
 * Supplies a WheelView with the whole numbers from min to max as text, index 0 being min.
 */
package com.torlatec.ironking.ui.pickerview;

/**
 * Wheel adapter over the whole numbers from min to max, both included.
 */
public class NumericWheelAdapter implements WheelAdapter {

    private final int mMin;
    private final int mMax;

    public NumericWheelAdapter(int min, int max) {
        mMin = min;
        mMax = max;
    }

    @Override
    public String getItem(int index) {
        // With min 1 and max 12, index 0 gives "1" and index 12 gives null.
        return index >= 0 && index < getItemsCount() ? Integer.toString(mMin + index) : null;
    }

    @Override
    public int getMaximumLength() {
        // Width of the widest label in characters: 1990 to 2100 gives 4.
        return Math.max(Integer.toString(mMin).length(), Integer.toString(mMax).length());
    }

    @Override
    public int getItemsCount() {
        return mMax - mMin + 1;
    }
}
