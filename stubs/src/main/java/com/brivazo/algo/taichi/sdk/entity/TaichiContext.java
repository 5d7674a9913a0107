// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request's state, shared by all nodes of its DAG: the request, the result, the operators'
 * outputs by name and the debug map.
 */
public class TaichiContext {
    private final TaichiParam taichiParam;
    private final TaichiResult taichiResult = new TaichiResult();
    private final Map<String, Object> operatorParams = new HashMap<>();
    private final Map<String, Object> debugInfo = new LinkedHashMap<>();

    public TaichiContext(TaichiParam taichiParam) {
        this.taichiParam = taichiParam;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOperatorParam(String name) {
        return (T) operatorParams.get(name);
    }

    public <T> T getOperatorParamOptional(String name) {
        return getOperatorParam(name);
    }

    public void putOperatorParam(String name, Object value) {
        operatorParams.put(name, value);
    }

    public void putOperatorParamWithEmptyList(String name) {
        operatorParams.put(name, new ArrayList<>());
    }

    public void putOperatorParamWithEmptyMap(String name) {
        operatorParams.put(name, new HashMap<>());
    }

    public TaichiParam getTaichiParam() {
        return taichiParam;
    }

    public TaichiResult getTaichiResult() {
        return taichiResult;
    }

    public boolean isDebugMode() {
        return taichiParam.isDebug();
    }

    public void debugInfo(String key, Object value) {
        debugInfo.put(key, value);
    }

    public Map<String, Object> debugInfoAsMap() {
        return debugInfo;
    }

    /**
     * No experiments run here: no main experiment, no stratified ones, no sign from the gateway.
     */
    public String getMainExpId() {
        return null;
    }

    public List<String> getStratifiedExpIdList() {
        return new ArrayList<>();
    }

    public String getSignId() {
        return null;
    }
}
