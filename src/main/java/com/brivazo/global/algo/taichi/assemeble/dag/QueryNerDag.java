/*
 * Defines the query_ner scene: a NER operator given finalOutField as its output key, followed by
 * the common result formatter. There are no cache, scatter or ACM steps.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.NerOperator;

@TaiChiTargetScene(scene = "query_ner", desc = "query_ner auto generate")
public class QueryNerDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> nerOperator = $("NER",
            new NerOperator("", true, "finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());

        // This single dependency is the whole graph, and formatting starts only after the NER node
        // completes.
        builder.addDependency(nerOperator, result);
    }
}
