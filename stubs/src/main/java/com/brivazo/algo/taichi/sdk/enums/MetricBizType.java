// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.enums;

/**
 * Which business a metric belongs to.
 */
public enum MetricBizType {
    ES
}
