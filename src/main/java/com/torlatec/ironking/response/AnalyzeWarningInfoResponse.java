package com.torlatec.ironking.response;

import com.torlatec.ironking.model.WarningCategoryModel;

import java.util.List;

/**
 * A monitor's name and its analysis categories; baseInfo stays null when the server sends none.
 */
public class AnalyzeWarningInfoResponse {

    private String monitorName;
    private List<WarningCategoryModel> baseInfo;

    public String getMonitorName() {
        return monitorName;
    }

    public List<WarningCategoryModel> getBaseInfo() {
        return baseInfo;
    }
}
