/*
 * Defines the list_rec scene as a two-node graph: a list recommendation policy followed by the
 * common result formatter. It has no cache read or write and no ACM tagging step.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.ListRecPolicy;

@TaiChiTargetScene(scene = "list_rec", desc = "list_rec auto generate")
public class ListRecDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        // The policy is given finalOutField, the same key name the other scenes in this package
        // hand to the last node before formatting.
        NormalDagNode<TaichiContext, TaichiResult> listRec = $("列表推荐",
            new ListRecPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());

        // Formatting depends on the policy, so it starts only once the policy node has finished.
        builder.addDependency(listRec, result);
    }
}
