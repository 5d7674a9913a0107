/*
 * Wires the item_search_full_screen scene as one straight chain: cache read, a single recall
 * policy, result formatting, ACM tagging of trade item ids, then cache write. There is no fusion
 * or scatter step, so the recall's output goes straight to formatting.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SimilarRecPolicy;

@TaiChiTargetScene(scene = "item_search_full_screen", desc = "item_search_full_screen auto generate")
public class ItemSearchFullScreenDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
                searchFilterReadOperator());
        // The lone recall policy is handed finalOutField directly, which is why no merge node sits
        // between it and formatting.
        NormalDagNode<TaichiContext, TaichiResult> similarRecall = $("点击召回",
            new SimilarRecPolicy("finalOutField"));
        // ---------------------------------------- 后处理 ----------------------------------------
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点",
            tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回",
                searchFilterWriteOperator());

        builder.addDependency(cacheRead, similarRecall);
        // Each call links one step to the next, so the four calls form a strict sequence with no
        // branches.
        builder.addDependency(similarRecall, result);
        builder.addDependency(result, acmProcess);
        builder.addDependency(acmProcess, cacheWrite);
    }
}
