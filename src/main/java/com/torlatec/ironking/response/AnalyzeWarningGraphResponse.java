/*
 * Response body pairing one WarningModel of string start/end values with a list of GraphModel
 * entries for a line chart. It has getters and setters only, and both fields are null until set.
 */
package com.torlatec.ironking.response;

import com.torlatec.ironking.model.GraphModel;
import com.torlatec.ironking.model.WarningModel;

import java.util.List;

public class AnalyzeWarningGraphResponse {
    private WarningModel warningInfo;
    private List<GraphModel> lineData;

    public List<GraphModel> getLineData() {
        return lineData;
    }

    public void setLineData(List<GraphModel> lineData) {
        this.lineData = lineData;
    }

    public WarningModel getWarningInfo() {
        return warningInfo;
    }

    public void setWarningInfo(WarningModel warningInfo) {
        this.warningInfo = warningInfo;
    }
}
