/*
 * Defines the search_associative_word scene as a two-node graph: an associative-word policy given
 * finalOutField, followed by the common result formatter.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchAssociativeWordRecPolicy;

@TaiChiTargetScene(scene = "search_associative_word", desc = "search_associative_word auto generate")
public class SearchAssociativeWordRecDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        // The variable is named recTag but holds the associative-word policy node.
        // SearchListRecDag builds the same shape with the list variant of this policy.
        NormalDagNode<TaichiContext, TaichiResult> recTag = $("搜索联想词推荐",
            new SearchAssociativeWordRecPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());

        // No cache nodes surround this chain, so the policy runs for every request of this scene.
        builder.addDependency(recTag, result);
    }
}
