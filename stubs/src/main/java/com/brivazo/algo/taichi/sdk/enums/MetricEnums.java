// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.enums;

/**
 * Which metric a value is (RT: response time in ms).
 */
public enum MetricEnums {
    RT
}
