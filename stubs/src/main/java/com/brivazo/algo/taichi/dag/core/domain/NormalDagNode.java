// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.dag.core.domain;

import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

/**
 * A node of a DAG: a name and the operator it runs.
 */
public class NormalDagNode<C, R> {
    private final String name;
    private final CommonOperatorSync operator;

    public NormalDagNode(String name, CommonOperatorSync operator) {
        this.name = name;
        this.operator = operator;
    }

    public String getName() {
        return name;
    }

    public CommonOperatorSync getOperator() {
        return operator;
    }
}
