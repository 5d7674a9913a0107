// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.scatter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Break-up of a ranked list: at most n items sharing a field's value in any window of consecutive
 * items, as far as the list allows; the order is otherwise kept.
 */
public class Scatter {

    public static class BreakUpRule {
        private final String field;
        private final int maxSame;
        private final int window;

        public BreakUpRule(String field, int maxSame, int window) {
            this.field = field;
            this.maxSame = maxSame;
            this.window = window;
        }
    }

    /**
     * Fills the result from the front: each place takes the first waiting item that does not break
     * the rule there, or, when every waiting item would, the first waiting item.
     */
    public List<Map<String, Object>> doScatter(List<Map<String, Object>> docs, BreakUpRule rule) {
        List<Map<String, Object>> waiting = new LinkedList<>(docs);
        List<Map<String, Object>> result = new ArrayList<>(docs.size());
        while (!waiting.isEmpty()) {
            Map<String, Object> next = waiting.get(0);
            for (Map<String, Object> candidate : waiting) {
                if (fits(result, candidate, rule)) {
                    next = candidate;
                    break;
                }
            }
            waiting.remove(next);
            result.add(next);
        }
        return result;
    }

    private boolean fits(List<Map<String, Object>> placed, Map<String, Object> candidate, BreakUpRule rule) {
        Object value = candidate.get(rule.field);
        if (value == null) {
            return true;
        }
        int same = 0;
        for (int i = Math.max(0, placed.size() - rule.window + 1); i < placed.size(); i++) {
            if (Objects.equals(String.valueOf(placed.get(i).get(rule.field)), value.toString())) {
                same++;
            }
        }
        return same < rule.maxSame;
    }
}
