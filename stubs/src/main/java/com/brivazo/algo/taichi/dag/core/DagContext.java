// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.dag.core;

/**
 * Only the type of AbstractDag.doBuild's first parameter; it carries nothing.
 */
public class DagContext<C, R> {
}
