package com.torlatec.framework.update;

/**
 * Stand-in for the maker's framework piece update.UpdateConfig: how UpdateAgent shows its
 * dialog. A forced update cannot be put off.
 */
public class UpdateConfig {

    private boolean updateForce;

    public void setUpdateForce(boolean updateForce) {
        this.updateForce = updateForce;
    }

    public boolean isUpdateForce() {
        return updateForce;
    }
}
