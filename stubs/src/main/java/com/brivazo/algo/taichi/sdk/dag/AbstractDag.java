// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.common.AcmOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterReadOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.ResultOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.ScatterOperator;
import java.util.ArrayList;
import java.util.List;

/**
 * A scene's DAG. doBuild makes the nodes with $ and orders them on the builder; every node made by
 * $ belongs to the graph, with or without an edge. The helpers hand out the project's own common
 * operators, all on the merged list "finalOutField", keyed by tradeItemId.
 */
public abstract class AbstractDag {
    private static final String FINAL_OUT_FIELD = "finalOutField";
    private static final String ITEM_ID_FIELD = "tradeItemId";

    private final List<NormalDagNode<TaichiContext, TaichiResult>> nodes = new ArrayList<>();

    public abstract void doBuild(DagContext<TaichiContext, TaichiResult> dagContext,
                                 DefaultDagBuilder<TaichiContext, TaichiResult> builder);

    protected NormalDagNode<TaichiContext, TaichiResult> $(String name, CommonOperatorSync operator) {
        NormalDagNode<TaichiContext, TaichiResult> node = new NormalDagNode<>(name, operator);
        nodes.add(node);
        return node;
    }

    /**
     * The nodes made by $ so far, in the order they were made.
     */
    public List<NormalDagNode<TaichiContext, TaichiResult>> getNodes() {
        return nodes;
    }

    protected CommonOperatorSync commonResultOperator() {
        return new ResultOperator(FINAL_OUT_FIELD);
    }

    protected CommonOperatorSync tradeItemIdAcmOperator() {
        return new AcmOperator(FINAL_OUT_FIELD, ITEM_ID_FIELD, AcmType.ITEM);
    }

    protected CommonOperatorSync searchFilterReadOperator() {
        return new FilterReadOperator(ITEM_ID_FIELD, "user");
    }

    protected CommonOperatorSync searchFilterWriteOperator() {
        return new FilterWriteOperator(24 * 60 * 60, 3000, ITEM_ID_FIELD, "user");
    }

    protected CommonOperatorSync commonScatterOperator(List<Scatter.BreakUpRule> rules) {
        return new ScatterOperator(FINAL_OUT_FIELD, rules);
    }
}
