package com.torlatec.ironking.model;

/**
 * A warning type a threshold can be set for, as the server lists it. checked is false unless the
 * server sends it.
 */
public class ValveTypeModel {

    private long id;
    private long companyId;
    private String tempName;
    private boolean checked;

    public long getId() {
        return id;
    }

    public long getCompanyId() {
        return companyId;
    }

    public String getTempName() {
        return tempName;
    }

    public boolean isChecked() {
        return checked;
    }
}
