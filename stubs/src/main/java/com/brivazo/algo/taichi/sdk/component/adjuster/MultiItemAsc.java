// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.adjuster;

/**
 * An item with its scores, ordered by the scores in ascending order (first score first).
 */
public class MultiItemAsc implements Comparable<MultiItemAsc> {
    private final Long itemId;
    private final double[] scores;

    public MultiItemAsc(Long itemId, double[] scores) {
        this.itemId = itemId;
        this.scores = scores;
    }

    public Long getItemId() {
        return itemId;
    }

    public double[] getScores() {
        return scores;
    }

    @Override
    public int compareTo(MultiItemAsc other) {
        for (int i = 0; i < Math.min(scores.length, other.scores.length); i++) {
            int c = Double.compare(scores[i], other.scores[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(scores.length, other.scores.length);
    }
}
