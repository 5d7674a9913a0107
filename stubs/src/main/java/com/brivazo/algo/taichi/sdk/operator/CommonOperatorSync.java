// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.operator;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

/**
 * An operator: one node's work on the request context.
 */
public abstract class CommonOperatorSync {

    public abstract void execute(TaichiContext taichiContext) throws Exception;
}
