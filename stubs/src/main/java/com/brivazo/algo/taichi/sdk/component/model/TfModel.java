// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model;

import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.TfIndexData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import stub.runner.Settings;

/**
 * One named model: its graph and its index data, both read from the folder
 * {@code <models.dir>/<name>}.
 */
public class TfModel {
    private final TfGraph tfGraph;
    private final TfIndexData tfIndexData;

    public TfModel(String name) {
        Path folder = Paths.get(Settings.get("models.dir", "stubs/models"), name);
        if (!Files.isDirectory(folder)) {
            throw new IllegalStateException("no model " + name + " in " + folder.toAbsolutePath());
        }
        this.tfGraph = new TfGraph(folder);
        this.tfIndexData = new TfIndexData(folder);
    }

    public TfGraph getTfGraph() {
        return tfGraph;
    }

    public TfIndexData getTfIndexData() {
        return tfIndexData;
    }
}
