// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model;

import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.TfIndexData;

/**
 * One named model: its graph and its index data.
 */
public class TfModel {
    private final String name;

    public TfModel(String name) {
        this.name = name;
    }

    public TfGraph getTfGraph() {
        return new TfGraph();
    }

    public TfIndexData getTfIndexData() {
        return new TfIndexData();
    }
}
