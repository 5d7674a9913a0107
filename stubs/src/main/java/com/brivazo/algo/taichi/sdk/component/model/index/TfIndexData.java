// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.index;

/**
 * A model's index data tables, by name.
 */
public class TfIndexData {

    public IndexData getIndexData(String name) {
        return new IndexData();
    }
}
