/*
 * Defines the rank_search_rec scene as a two-node graph: an associative list recommendation policy
 * given finalOutField, followed by the common result formatter.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchAssociativeListRecPolicy;

@TaiChiTargetScene(scene = "rank_search_rec", desc = "rank_search_rec auto generate")
public class SearchListRecDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        // The node label matches the one in SearchAssociativeWordRecDag, but the policy here is
        // the list variant.
        NormalDagNode<TaichiContext, TaichiResult> recTag = $("搜索联想词推荐",
            new SearchAssociativeListRecPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());

        // No cache, scatter or ACM nodes are added, so formatting directly follows the policy.
        builder.addDependency(recTag, result);
    }
}
