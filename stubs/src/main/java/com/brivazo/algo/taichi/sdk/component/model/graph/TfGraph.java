// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.graph;

import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A model's graph: feeds in, fetched tensors out.
 */
public class TfGraph {

    public List<ZTensor> predict(Map<String, Object> feeds, List<String> fetches) {
        return new ArrayList<>();
    }
}
