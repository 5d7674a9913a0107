/*
 * Assembles the web_detail_page_rec scene's pipeline as a diamond-shaped dependency graph. A cache
 * read feeds two recall nodes, labelled title-and-product-word and title-or-product-word, and one
 * node fuses their results into finalOutField. The fused list then passes through scatter, result
 * formatting, ACM tagging and a cache write, in that order.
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

@TaiChiTargetScene(scene = "web_detail_page_rec", desc = "web_detail_page_rec auto generate")
public class ItemDetailPageRecDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context,
                        DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        // The cache read and write come from inherited search-filter helpers. The other scene
        // graphs instead build FilterReadOperator and FilterWriteOperator with explicit arguments.
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", searchFilterReadOperator());
        NormalDagNode<TaichiContext, TaichiResult> similarExactRecall = $("标题且产品词召回", new MoreLikeExactRecPolicy(
                "similarExactRecall"));
        NormalDagNode<TaichiContext, TaichiResult> similarAllRecall = $("标题或产品词召回", new MoreLikeAllRecPolicy(
                "similarAllRecall"));

        // The fusion node's constructor lists no input fields, so its place after both recalls
        // depends entirely on the two edges below.
        NormalDagNode<TaichiContext, TaichiResult> mixRecall = $("结果融合", new MixSimilarRecOperator(
                "finalOutField"));

        // Takes its rules from moreLikeScatterRule().
        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散",commonScatterOperator(
        ScatterRuleUtil.moreLikeScatterRule()));

        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点", tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回", searchFilterWriteOperator());

        //算子依赖, 下游依赖上游
        builder.addDependency(cacheRead, similarExactRecall);
        // Neither recall depends on the other, and cacheRead is their only shared predecessor.
        // Unlike the home graphs, this graph has no dislike-read node.
        builder.addDependency(cacheRead, similarAllRecall);

        builder.addDependency(similarExactRecall, mixRecall);
        builder.addDependency(similarAllRecall, mixRecall);

        builder.addDependency(mixRecall, scatter);
        builder.addDependency(scatter, result);
        builder.addDependency(result, acmProcess);
        builder.addDependency(acmProcess, cacheWrite);
    }

}
