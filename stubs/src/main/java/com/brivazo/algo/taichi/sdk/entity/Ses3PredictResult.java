// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * A remote model's answer.
 */
public class Ses3PredictResult {
    private final JSONObject response;

    public Ses3PredictResult(JSONObject response) {
        this.response = response;
    }

    public JSONObject getResponse() {
        return response;
    }
}
