// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.domain;

import java.lang.reflect.Array;

/**
 * One output tensor of a graph.
 */
public class ZTensor {
    private final Object value;

    public ZTensor(Object value) {
        this.value = value;
    }

    /**
     * Copies the tensor into dst (an array of the tensor's shape and element type) and returns it;
     * another shape or type throws.
     */
    public <T> T copyTo(T dst) {
        copy(value, dst);
        return dst;
    }

    private static void copy(Object src, Object dst) {
        int length = Array.getLength(src);
        if (Array.getLength(dst) != length) {
            throw new IllegalArgumentException("cannot copy a tensor of length " + length + " into an array of length "
                + Array.getLength(dst));
        }
        if (src.getClass().getComponentType().isArray()) {
            for (int i = 0; i < length; i++) {
                copy(Array.get(src, i), Array.get(dst, i));
            }
        } else {
            System.arraycopy(src, 0, dst, 0, length);
        }
    }

    public void close() {
    }
}
