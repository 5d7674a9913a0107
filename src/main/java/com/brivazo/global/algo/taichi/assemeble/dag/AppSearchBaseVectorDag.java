/*
 * Builds the execution graph for the app_search_vec scene, which recalls by vector search. The
 * query is preprocessed and analysed into a merged rewrite, and a separate node produces a query
 * embedding. Together with a cache read, these two drive two KNN recall policies, one over images
 * and one over titles. A vector merge operator combines their results, which then pass down a
 * strict chain of formatting, ACM tagging and cache write-back. As in the filter graph, nodes come
 * from the $ helper and every ordering rule is an addDependency(from, to) edge.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSearchVectorOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchQueryEmb;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchKNNImageVectorPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchKNNTitleVectorPolicy;

@TaiChiTargetScene(scene = "app_search_vec", desc = "app_search auto generate")
public class AppSearchBaseVectorDag extends AbstractDag {

    /**
     * Nodes are all declared before the edges that reference them; ctx is not used.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> ctx, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext,TaichiResult> e1 = $("缓存读取", searchFilterReadOperator());
        // Null is passed for all three trailing preprocessing arguments; what the operator does
        // with null is decided inside it.
        NormalDagNode<TaichiContext,TaichiResult> q2 = $("query预处理", new QueryPreProcessOperator("preResultMap", null, null, null));
        NormalDagNode<TaichiContext,TaichiResult> q3 = $("query品牌词提取", new SearchBrandQuery("brandWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> q4 = $("query产品词提取", new SearchProductQuery("productWordsList", "productAllList", "sameProductMapRes"));
        NormalDagNode<TaichiContext,TaichiResult> q5 = $("query停用词提取", new SearchOthersQuery("othersWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> q6 = $("query去重词提取", new SearchDistinctQuery("distinctWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> q7 = $("网站提取", new SearchWebsiteQuery( "sourceIdList", "sourceQuery"));
        NormalDagNode<TaichiContext,TaichiResult> q9 = $("query向量生成", new SearchQueryEmb("queryEmb"));
        NormalDagNode<TaichiContext,TaichiResult> r1 = $("qr合并", new MixQueryReWriteOperator("QRMap"));
        NormalDagNode<TaichiContext,TaichiResult> r9 = $("knn图像召回", new SearchKNNImageVectorPolicy("knnImageMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> r10 = $("knn文本召回", new SearchKNNTitleVectorPolicy("knnTitleMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> a1 = $("搜索结果合并", new MixSearchVectorOperator("finalOutField"));
        NormalDagNode<TaichiContext,TaichiResult> f1 = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext,TaichiResult> f2 = $("ACM 打点", tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext,TaichiResult> m1 = $("缓存写回", searchFilterWriteOperator());

        // q2 is the root of the query branch, and six analysis nodes get an edge from it.
        builder.addDependency(q2, q3); // query预处理 -> 品牌词提取
        builder.addDependency(q2, q4); // query预处理 -> 产品词提取
        builder.addDependency(q2, q6); // query预处理 -> 去重词提取
        builder.addDependency(q2, q5); // query预处理 -> 停用词提取
        builder.addDependency(q2, q9); // query预处理 -> query向量生成
        builder.addDependency(q2, q7); // query预处理 -> 网站提取
        // Website extraction waits on product, brand and distinct-word extraction as well as on
        // q2, so it is the last of the analysis nodes before the merge.
        builder.addDependency(q4, q7); // 产品词提取 -> 网站提取
        builder.addDependency(q3, q7); // 品牌词提取 -> 网站提取
        builder.addDependency(q6, q7); // 去重词提取 -> 网站提取
        // The rewrite merge r1 joins all five text-analysis nodes; the embedding q9 bypasses it
        // and goes straight to recall.
        builder.addDependency(q3, r1); // 品牌词提取 -> qr合并
        builder.addDependency(q4, r1);
        builder.addDependency(q5, r1);
        builder.addDependency(q6, r1);
        builder.addDependency(q7, r1);
        // Each KNN policy waits on three inputs: the embedding q9, the merged rewrite r1 and the
        // cache read e1. Neither policy starts until all three have finished.
        builder.addDependency(q9, r9); // query向量生成 -> knn图像召回
        builder.addDependency(r1, r9); // qr合并 -> knn图像召回
        // e1 has no predecessor, so the KNN edges are its only place in the order.
        builder.addDependency(e1, r9); //缓存读取 -> knn图像召回
        builder.addDependency(q9, r10); // query向量生成 -> knn文本召回
        builder.addDependency(r1, r10); // qr合并 -> knn文本召回
        builder.addDependency(e1, r10); //缓存读取 -> knn文本召回
        // The merge a1 waits on both KNN recall nodes, image and title.
        builder.addDependency(r9, a1); // knn图像召回 -> 搜索结果合并
        builder.addDependency(r10, a1); // knn文本召回 -> 搜索结果合并
        // From here the graph is a single chain a1, f1, f2, m1. Cache write-back therefore runs
        // last, after the results have been formatted and passed through the ACM step.
        builder.addDependency(a1, f1); // 搜索结果合并 -> 结果格式化
        builder.addDependency(f1, f2); // 结果格式化 -> ACM 打点
        builder.addDependency(f2, m1); // ACM 打点 -> 缓存写回

    }

}
