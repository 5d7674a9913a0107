/*
 * Builds the execution graph for the search_filter_tag_v2 scene. A cache-read node and a
 * query-preprocessing node start two branches. Several query-analysis nodes converge on one
 * query-rewrite merge, which fans out to seven recall policies; a tag-filter aggregator joins
 * them, and a formatting step runs last. Each node is made by the inherited $ helper from a
 * display label and an operator, and order comes only from builder.addDependency(from, to) edges,
 * read as from before to, as the arrow comments show.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.TagFilterAggOperatorV2;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchQueryEmb;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchNerDropMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchOthersMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchRandomForFilterPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSimilarQueryPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchWebSiteProductMatchPolicy;

@TaiChiTargetScene(scene = "search_filter_tag_v2", desc = "search_filter_tag_v2 auto generate")
public class AppFilterDagV2 extends AbstractDag {

    /**
     * All nodes are created before any edge is added, because addDependency takes the node handles
     * built above; ctx is not read in this method.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> ctx, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        // These six field names go only to query preprocessing, along with the numbers 5 and 10;
        // nothing else here reads the array.
        String[] fl_fields = new String[]{"tradeItemId", "brand", "source", "discountPrice", "algo_update_product", "algo_attribute"};
        NormalDagNode<TaichiContext, TaichiResult> q1 = $("缓存读取", searchFilterReadOperator());
        NormalDagNode<TaichiContext, TaichiResult> q2 = $("query预处理", new QueryPreProcessOperator("preResultMap", 5, 10, fl_fields));
        NormalDagNode<TaichiContext, TaichiResult> q3 = $("query品牌词提取", new SearchBrandQuery("brandWordsList"));
        NormalDagNode<TaichiContext, TaichiResult> q4 = $("query产品词提取", new SearchProductQuery("productWordsList", "productAllList", "sameProductMapRes"));
        NormalDagNode<TaichiContext, TaichiResult> q5 = $("query停用词提取", new SearchOthersQuery("othersWordsList"));
        NormalDagNode<TaichiContext, TaichiResult> q6 = $("query去重词提取", new SearchDistinctQuery("distinctWordsList"));
        NormalDagNode<TaichiContext, TaichiResult> q7 = $("网站提取", new SearchWebsiteQuery("sourceIdList", "sourceQuery"));
        // This NER node is registered through $ but its handle is not kept, so no edge in this
        // graph orders it against the other nodes.
        $("NER", new NerOperator("", true, "NerResult"));
        NormalDagNode<TaichiContext, TaichiResult> q9 = $("query向量生成", new SearchQueryEmb("queryEmb"));
        NormalDagNode<TaichiContext, TaichiResult> r1 = $("qr合并", new MixQueryReWriteOperator("QRMap"));
        NormalDagNode<TaichiContext, TaichiResult> r2 = $("query产品词和网站匹配", new SearchWebSiteProductMatchPolicy("sourceProductMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> r3 = $("特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配", new SearchCidMatchPolicy("cidMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> r4 = $("品牌词产品词其他词完全匹配", new SearchOthersMatchPolicy("othersMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> r5 = $("query和title完全匹配", new SearchFullyMatchPolicy("fullyMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> r6 = $("根据ner做丢词的扩招回", new SearchNerDropMatchPolicy("nerMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> r7 = $("无搜索词随机出", new SearchRandomForFilterPolicy("randomData"));
        NormalDagNode<TaichiContext, TaichiResult> r8 = $("相似query推荐", new SearchSimilarQueryPolicy("similarQueryData"));
        NormalDagNode<TaichiContext, TaichiResult> a1 = $("搜索结果合并", new TagFilterAggOperatorV2("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> r = $("结果格式化", commonResultOperator());

        // Preprocessing q2 is the root of the query branch: q3, q4, q5, q6, q7 and q9 each get an
        // edge from it.
        builder.addDependency(q2, q3); // query预处理 -> 品牌词提取
        builder.addDependency(q2, q4);
        builder.addDependency(q2, q6);
        builder.addDependency(q2, q5);
        builder.addDependency(q2, q9);
        builder.addDependency(q2, q7);
        // Website extraction q7 also waits on product, brand and distinct-word extraction, so all
        // three finish before it; stop-word extraction q5 is not among its predecessors, so q5 and
        // q7 have no order between them.
        builder.addDependency(q4, q7);
        builder.addDependency(q3, q7);
        builder.addDependency(q6, q7);
        // The rewrite merge r1 has five predecessors (q3 to q7), so each recall policy downstream
        // of it sees the merged output of the whole analysis branch.
        builder.addDependency(q3, r1); // 品牌词提取 -> qr合并
        builder.addDependency(q4, r1);
        builder.addDependency(q5, r1);
        builder.addDependency(q6, r1);
        builder.addDependency(q7, r1);
        builder.addDependency(r1, r2); //qr合并 -> query产品词和网站匹配
        // Each recall policy from r2 to r7 gets two edges, one from r1 and one from the cache read
        // q1; q1 has no predecessor, so these are the only edges placing it in the graph.
        builder.addDependency(q1, r2);
        builder.addDependency(r1, r3); //qr合并 -> 特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配
        builder.addDependency(q1, r3);
        builder.addDependency(r1, r4); //qr合并 -> 品牌词产品词其他词完全匹配
        builder.addDependency(q1, r4);
        builder.addDependency(r1, r5); //qr合并 -> query和title完全匹配
        builder.addDependency(q1, r5);
        builder.addDependency(r1, r6); //qr合并 -> 根据ner做丢词的扩招回
        builder.addDependency(q1, r6);
        builder.addDependency(r1, r7); //qr合并 -> 无搜索词随机出
        builder.addDependency(q1, r7);
        // Unlike r2 to r7, r8 gets no edge from q1, so it waits only on r1.
        builder.addDependency(r1, r8); //qr合并 -> 相似query推荐
        // The aggregator a1 gets seven incoming edges, one from each recall node r2 to r8, so it
        // starts only after every recall path has finished.
        builder.addDependency(r8, a1); // 相似query推荐 -> 搜索结果合并
        builder.addDependency(r2, a1); // query产品词和网站匹配 -> 搜索结果合并
        builder.addDependency(r3, a1); // 特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配 -> 搜索结果合并
        builder.addDependency(r4, a1); // 品牌词产品词其他词完全匹配 -> 搜索结果合并
        builder.addDependency(r5, a1); // query和title完全匹配 -> 搜索结果合并
        builder.addDependency(r6, a1); // 根据ner做丢词的扩招回 -> 搜索结果合并
        builder.addDependency(r7, a1); // 无搜索词随机出 -> 搜索结果合并
        // Formatting is the only successor of a1 and has no successor of its own, so it is the
        // last node to run.
        builder.addDependency(a1, r); // 搜索结果合并 -> 结果格式化
    }
}
