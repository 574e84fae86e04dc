/*
 * Response body with four lists of WarningDeviceModel, one each for gas, water, power and steam.
 * Each list is stored by reference as given and stays null until set. Readers therefore have to
 * allow for a null list as well as an empty one.
 */
package com.torlatec.ironking.response;

import com.torlatec.ironking.model.WarningDeviceModel;

import java.util.List;

public class SafeWarningDeviceResponse {

    private List<WarningDeviceModel> gas;
    private List<WarningDeviceModel> water;
    private List<WarningDeviceModel> power;
    private List<WarningDeviceModel> steam;

    public List<WarningDeviceModel> getGas() {
        return gas;
    }

    public void setGas(List<WarningDeviceModel> gas) {
        this.gas = gas;
    }

    public List<WarningDeviceModel> getWater() {
        return water;
    }

    public void setWater(List<WarningDeviceModel> water) {
        this.water = water;
    }

    public List<WarningDeviceModel> getPower() {
        return power;
    }

    public void setPower(List<WarningDeviceModel> power) {
        this.power = power;
    }

    public List<WarningDeviceModel> getSteam() {
        return steam;
    }

    public void setSteam(List<WarningDeviceModel> steam) {
        this.steam = steam;
    }
}
