// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A call to a remote model: its name and the request body.
 */
public class Ses3PredictParam {
    private String modelName;
    private JSONObject request;

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public JSONObject getRequest() {
        return request;
    }

    public void setRequest(JSONObject request) {
        this.request = request;
    }
}
