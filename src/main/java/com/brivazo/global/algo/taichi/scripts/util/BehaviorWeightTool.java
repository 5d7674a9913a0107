/*
 * Weights a behavior by its age in seconds as factor / ln(|now − ts| / decaySecond + 1). A null or
 * zero timestamp scores 0, and a missing current time is taken from the clock in seconds.
 */
package com.brivazo.global.algo.taichi.scripts.util;

/**
 * @Description: 行为权重函数，用于行为加权
 */

public class BehaviorWeightTool {

    /**
     * @Description: 时间衰减函数 (a / log (|t - t0| / ts +1))
     **/
    public static double timeDecayFunc(Long ts, Long currentTs, double factor, double decaySecond) {
        double weight = 0;
        if (ts == null || ts == 0) {
            return weight;
        }
        if (currentTs == null || currentTs == 0) {
            currentTs = System.currentTimeMillis() / 1000;
        }
        long timeDiff = Math.abs(currentTs - ts);
        // Example: factor 1, decay 600, diff 1200 gives 1 / ln 3 ≈ 0.91. A diff of 0 divides by ln
        // 1 = 0, which gives positive infinity for a positive factor.
        weight = factor / Math.log(timeDiff / decaySecond + 1);
        return weight;
    }

    public static double timeDecayFunc(Long ts, Long currentTs) {
        double weight = 0;
        if (ts == null || ts == 0) {
            return weight;
        }
        if (currentTs == null || currentTs == 0) {
            // second
            currentTs = System.currentTimeMillis() / 1000;
        }
        long timeDiff = Math.abs(currentTs - ts);
        // Same formula with factor 1 and a fixed 600-second decay.
        weight = 1 / Math.log(timeDiff / (10.0 * 60)  + 1);
        return weight;
    }

}
