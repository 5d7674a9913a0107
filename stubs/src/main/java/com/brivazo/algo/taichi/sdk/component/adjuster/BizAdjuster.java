// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.adjuster;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Business re-ranking by configured equations. No equation is configured here, so rank keeps the
 * input order.
 */
public class BizAdjuster {

    public static class Equation {
        public void init() {
        }
    }

    public List<Long> rank(TaichiContext context, List<Map<String, Object>> docs, List<Equation> equations, String primaryKey) {
        List<Long> ids = new ArrayList<>(docs.size());
        for (Map<String, Object> doc : docs) {
            ids.add((Long) doc.get(primaryKey));
        }
        return ids;
    }
}
