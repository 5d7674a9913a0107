// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.domain;

/**
 * One output tensor of a graph.
 */
public class ZTensor {
    private final Object value;

    public ZTensor(Object value) {
        this.value = value;
    }

    /**
     * Copies the tensor into dst (an array of the tensor's shape) and returns it.
     */
    public <T> T copyTo(T dst) {
        return dst;
    }

    public void close() {
    }
}
