/*
 * Builds the processing graph for the app_full_page_rec scene. A cache-read node feeds two recall
 * policies, and their outputs are fused. The fused result is then scattered, formatted, tagged
 * with ACM points for trade item ids and written back to the cache. doBuild only creates nodes
 * with $ and wires them with addDependency, passing the upstream node first and the node that
 * waits on it second.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.assemeble.util.ScatterRuleUtil;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSimilarRecOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.MoreLikeAllRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.MoreLikeExactRecPolicy;

@TaiChiTargetScene(scene = "app_full_page_rec", desc = "app_full_page_rec auto generate")
public class ItemDetailPageRecDagCopy extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
            searchFilterReadOperator());
        // The two recall policies are built with distinct names, similarExactRecall and
        // similarAllRecall. Each depends only on the cache read, so neither waits on the other.
        NormalDagNode<TaichiContext, TaichiResult> similarExactRecall = $("标题且产品词召回",
            new MoreLikeExactRecPolicy("similarExactRecall"));
        NormalDagNode<TaichiContext, TaichiResult> similarAllRecall = $("标题或产品词召回",
            new MoreLikeAllRecPolicy("similarAllRecall"));
        // Of the nodes in this graph, only the fusion operator is constructed with finalOutField.
        NormalDagNode<TaichiContext, TaichiResult> mixRecall = $("结果融合",
            new MixSimilarRecOperator("finalOutField"));
        // Scattering uses the more-like rule set from ScatterRuleUtil, not the basic rule set that
        // MainPageDag passes.
        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散",
            commonScatterOperator(ScatterRuleUtil.moreLikeScatterRule()));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点",
            tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回",
            searchFilterWriteOperator());
        builder.addDependency(cacheRead, similarExactRecall);
        builder.addDependency(cacheRead, similarAllRecall);
        // Fusion is a dependent of both recalls, so it starts only after each of them has
        // finished.
        builder.addDependency(similarExactRecall, mixRecall);
        builder.addDependency(similarAllRecall, mixRecall);
        builder.addDependency(mixRecall, scatter);
        builder.addDependency(scatter, result);
        builder.addDependency(result, acmProcess);
        // The cache write closes the chain and comes after formatting and ACM tagging.
        builder.addDependency(acmProcess, cacheWrite);
    }
}
