// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The models the host serves, by name. Each model is a folder of plain files under the setting
 * models.dir (MODELS_DIR, default stubs/models), read when the model is first asked for.
 */
public class ModelManager {
    private final Map<String, TfModel> models = new ConcurrentHashMap<>();

    public TfModel getTFModel(String name) {
        return models.computeIfAbsent(name, TfModel::new);
    }
}
