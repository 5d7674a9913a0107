// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.acm.enums;

/**
 * The kind of object a tracking code (acm) is built for.
 */
public enum AcmType {
    ITEM
}
