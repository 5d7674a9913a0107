// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What a request answers: the result items and, in debug mode, the debug map.
 */
public class TaichiResult {
    private List<Map<String, Object>> data = new ArrayList<>();
    private Map<String, Object> debug;

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public Map<String, Object> getDebug() {
        return debug;
    }

    public void setDebug(Map<String, Object> debug) {
        this.debug = debug;
    }
}
