// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model;

/**
 * The models the host serves, by name.
 */
public class ModelManager {

    public TfModel getTFModel(String name) {
        return new TfModel(name);
    }
}
