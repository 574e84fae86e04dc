package com.torlatec.ironking.model;

/**
 * A statistics warning type: the id sent to the server, its display name, and whether it is the
 * selected one.
 */
public class StatisTypeModel {

    private String id;
    private String name;
    private boolean checked;

    public StatisTypeModel(String id, String name, boolean checked) {
        this.id = id;
        this.name = name;
        this.checked = checked;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
