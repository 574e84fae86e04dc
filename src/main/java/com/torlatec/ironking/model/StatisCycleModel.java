package com.torlatec.ironking.model;

/**
 * A statistics cycle choice ("日", "月", "年") and whether it is the selected one.
 */
public class StatisCycleModel {

    private String date;
    private boolean checked;

    public StatisCycleModel(String date, boolean checked) {
        this.date = date;
        this.checked = checked;
    }

    public String getDate() {
        return date;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
