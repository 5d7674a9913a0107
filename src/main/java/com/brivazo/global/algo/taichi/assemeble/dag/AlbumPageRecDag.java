/*
 * Assembles the same-album recommendation graph from operator nodes, each wrapped by $ with a
 * display label and linked by addDependency edges in which the second node waits for the first.
 * Cache read and style verification have no parents, and recall starts only once both have
 * finished. The remaining steps form a single chain that ends in the cache write. The style
 * operator receives six context field names and the recall policy receives finalOutField.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.assemeble.util.ScatterRuleUtil;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterReadOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.StyleVerifyOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SameAlbumIdItemRecPolicy;

/**
 * 同专辑商品推荐
 */
public class AlbumPageRecDag extends AbstractDag {

    /**
     * Builds a linear pipeline: cache read and style check, same-album recall, scatter, result
     * formatting, ACM marking, then cache write.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext,
                           DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {

        //缓存读取
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", new FilterReadOperator("tradeItemId", "user"));
        // No node is upstream of this one and there is no edge to cacheRead, so the graph fixes no
        // order between the two start nodes.
        NormalDagNode<TaichiContext, TaichiResult> styleVerify = $("是否走风格tab", new StyleVerifyOperator("styleFlag", "sCidList", "sourceTagList", "albumFlag", "relatedSourceIds", "topItemIds"));

        //召回
        NormalDagNode<TaichiContext, TaichiResult> sameAlbumRecall = $("同专辑商品召回", new SameAlbumIdItemRecPolicy("finalOutField"));

        //商品打散
        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散", commonScatterOperator(ScatterRuleUtil.basicScatterRule()));

        //数据组装，结果格式化
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());

        //acm打点
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点", tradeItemIdAcmOperator());

        //缓存写回
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回", searchFilterWriteOperator());

        //设定基本的执行顺序
        dagBuilder.addDependency(cacheRead, sameAlbumRecall);
        // Recall is the join point: dropping either of these two edges lets recall start without
        // that node's output.
        dagBuilder.addDependency(styleVerify, sameAlbumRecall);
        // Each edge makes the second node wait for the first, so every step sees the previous
        // step's output.
        dagBuilder.addDependency(sameAlbumRecall, scatter);
        dagBuilder.addDependency(scatter, result);
        dagBuilder.addDependency(result, acmProcess);
        // The cache write is last, after ACM marking, so it follows every other node in the graph.
        dagBuilder.addDependency(acmProcess, cacheWrite);
    }

}
