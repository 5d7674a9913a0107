// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.index;

import java.util.Map;

/**
 * One index data table of a model: key to value.
 */
public class IndexData {
    private final Map<Object, Object> values;

    public IndexData(Map<Object, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T getIndexValue(Object key) {
        return (T) values.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getIndexValue(Object key, T defaultValue) {
        return (T) values.getOrDefault(key, defaultValue);
    }
}
