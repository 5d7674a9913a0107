/*
 * Builds the execution graph for the "site_item_search" scene as nodes and ordering edges. A query
 * pre-processing node fans out to four word-extraction nodes and an embedding node. The four
 * extraction results are joined by a query-rewrite node. Thirteen recall nodes each wait on that
 * rewrite and on the cache read, and two of them also wait on the embedding or the dislike read.
 * All recall nodes plus the embedding feed a single merge node, which is followed in a strict
 * chain by result formatting, ACM tagging and the cache write.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSearchReWeightOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchQueryEmb;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchExactMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchMovieMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchNerDropMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchOthersMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductBottomPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductContainEndMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductEndMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchRandomPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSameCidFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSameCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSiteWeightRecPolicy;

/**
 * @brief:    taichi script auto generate template
 */
@TaiChiTargetScene(scene = "site_item_search", desc = "site_item_search auto generate")
public class SiteItemSearchDag extends AbstractDag {

    /**
     * The method only declares nodes and edges and does no search work itself. Each $ call pairs a
     * display label with an operator instance to make a node. Each addDependency call then adds an
     * edge with the first argument as the upstream node. The resulting graph has three roots
     * (cache_read, user_dislike_read, query_pre_process) and the single sink cache_write.
     */
    @Override
    public void doBuild(
            DagContext<TaichiContext, TaichiResult> context,
            DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder
    )
    {
        // searchFilterReadOperator, commonResultOperator and tradeItemIdAcmOperator are not
        // defined in this class, and no static import supplies them, so they are inherited from
        // AbstractDag.
        NormalDagNode<TaichiContext, TaichiResult> cache_read = $("缓存读取", searchFilterReadOperator());
        // The dislike read has exactly one consumer, search_re_weight_recall; no other recall node
        // has an edge from it.
        NormalDagNode<TaichiContext, TaichiResult> user_dislike_read = $("用户Dislike读取",
                new UserDisLikeItemOperator(100));
        // Only the first constructor argument is set and the other three are passed as null. The
        // node has no incoming edge, so every query-derived node downstream waits on it.
        NormalDagNode<TaichiContext, TaichiResult> query_pre_process = $("query预处理",
                new QueryPreProcessOperator("preResultMap", null, null, null));

        // The brand, product, others and distinct extraction nodes depend only on
        // query_pre_process, so there is no ordering among them, and all four must finish before
        // mix_query_re_write. SearchProductQuery is the only one given three string keys instead
        // of one.
        NormalDagNode<TaichiContext, TaichiResult> brand_query = $("query品牌词提取", new SearchBrandQuery("brandWordsList"));
        NormalDagNode<TaichiContext, TaichiResult> product_query = $("query产品词提取", new SearchProductQuery("productWordsList", "productAllList",
                "sameProductMapRes"));
        NormalDagNode<TaichiContext, TaichiResult> others_query = $("query停用词提取", new SearchOthersQuery("othersWordsList"));
        NormalDagNode<TaichiContext, TaichiResult> distinct_query = $("query去重词提取", new SearchDistinctQuery("distinctWordsList"));

        // query_emb hangs off query_pre_process but is not an input of mix_query_re_write. Its
        // only consumers are search_ner_drop_match_recall and mix_search_recall.
        NormalDagNode<TaichiContext, TaichiResult> query_emb = $("query向量生成", new SearchQueryEmb("queryEmb"));
        // This node is the join point of the four extraction nodes, and every recall node except
        // none waits on it, so a slow extraction delays all of recall.
        NormalDagNode<TaichiContext, TaichiResult> mix_query_re_write = $("qr合并", new MixQueryReWriteOperator("QRMap"));

        // Thirteen recall nodes follow, each built with its own distinct string key. All of them
        // wait on mix_query_re_write and cache_read. In addition, search_ner_drop_match_recall
        // waits on query_emb, and search_re_weight_recall waits on user_dislike_read.
        NormalDagNode<TaichiContext, TaichiResult> search_exact_match_recall = $("query和题目高度匹配", new SearchExactMatchPolicy("exactMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_movie_match_recall = $("query和电影匹配", new SearchMovieMatchPolicy("movieMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_cid_match_recall = $("特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配", new SearchCidMatchPolicy("cidMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_others_match_recall = $("品牌词产品词其他词完全匹配", new SearchOthersMatchPolicy("othersMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_product_contain_end_match_recall = $("产品词结尾全匹配并且产品词包含", new SearchProductContainEndMatchPolicy("containEndMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_same_cid_fully_match_recall = $("产品词同类目扩展匹配且query全匹配", new SearchSameCidFullyMatchPolicy("sameCidFullyMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_same_cid_match_recall = $("产品词同类目扩展匹配", new SearchSameCidMatchPolicy("sameCidMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_product_end_match_recall = $("产品词结尾完全匹配属性词品牌词弱匹配", new SearchProductEndMatchPolicy("productEndMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_fully_match_recall = $("query和title完全匹配", new SearchFullyMatchPolicy("fullyMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_ner_drop_match_recall = $("根据ner做丢词的扩招回", new SearchNerDropMatchPolicy("nerMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> search_product_bottom_recall = $("只使用产品词的扩招回", new SearchProductBottomPolicy("productBottomData"));
        NormalDagNode<TaichiContext, TaichiResult> search_re_weight_recall = $("运营加权", new SearchSiteWeightRecPolicy("reWeightData"));
        NormalDagNode<TaichiContext, TaichiResult> search_random_recall = $("无搜索词随机出", new SearchRandomPolicy("randomData"));

        // The merge node has fourteen incoming edges, one from each of the thirteen recall nodes
        // plus one from query_emb, so it runs only after every recall branch has finished.
        NormalDagNode<TaichiContext, TaichiResult> mix_search_recall = $("搜索结果合并", new MixSearchReWeightOperator("finalOutField"));
        // result, acm_process and cache_write form a strict chain after the merge, which puts the
        // cache write last in the whole graph.
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acm_process = $("ACM 打点", tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext, TaichiResult> cache_write = $("缓存写回", searchFilterWriteOperator());

        //query预处理
        dagBuilder.addDependency(query_pre_process, brand_query);
        dagBuilder.addDependency(query_pre_process, product_query);
        dagBuilder.addDependency(query_pre_process, distinct_query);
        dagBuilder.addDependency(query_pre_process, others_query);
        dagBuilder.addDependency(query_pre_process, query_emb);

        // The rewrite joins exactly these four extraction nodes; query_emb is not among its
        // inputs.
        dagBuilder.addDependency(brand_query, mix_query_re_write);
        dagBuilder.addDependency(product_query, mix_query_re_write);
        dagBuilder.addDependency(others_query, mix_query_re_write);
        dagBuilder.addDependency(distinct_query, mix_query_re_write);
        //各种召回策略
        dagBuilder.addDependency(mix_query_re_write, search_exact_match_recall);
        // Each recall node gets the same pair of edges, one from mix_query_re_write and one from
        // cache_read. A newly added recall node needs both of these, plus its own edge into
        // mix_search_recall, or the merge will not be ordered after it.
        dagBuilder.addDependency(cache_read, search_exact_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_movie_match_recall);
        dagBuilder.addDependency(cache_read, search_movie_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_cid_match_recall);
        dagBuilder.addDependency(cache_read, search_cid_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_others_match_recall);
        dagBuilder.addDependency(cache_read, search_others_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_product_contain_end_match_recall);
        dagBuilder.addDependency(cache_read, search_product_contain_end_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_same_cid_fully_match_recall);
        dagBuilder.addDependency(cache_read, search_same_cid_fully_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_same_cid_match_recall);
        dagBuilder.addDependency(cache_read, search_same_cid_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_product_end_match_recall);
        dagBuilder.addDependency(cache_read, search_product_end_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_fully_match_recall);
        dagBuilder.addDependency(cache_read, search_fully_match_recall);

        // This is the only recall node that also waits on the embedding, so it has three incoming
        // edges instead of two.
        dagBuilder.addDependency(query_emb, search_ner_drop_match_recall);
        dagBuilder.addDependency(mix_query_re_write, search_ner_drop_match_recall);
        dagBuilder.addDependency(cache_read, search_ner_drop_match_recall);

        dagBuilder.addDependency(mix_query_re_write, search_product_bottom_recall);
        dagBuilder.addDependency(cache_read, search_product_bottom_recall);

        // This is the only recall node that also waits on the dislike read, so it too has three
        // incoming edges.
        dagBuilder.addDependency(cache_read, search_re_weight_recall);
        dagBuilder.addDependency(user_dislike_read, search_re_weight_recall);
        dagBuilder.addDependency(mix_query_re_write, search_re_weight_recall);

        dagBuilder.addDependency(mix_query_re_write, search_random_recall);
        dagBuilder.addDependency(cache_read, search_random_recall);
        //合并
        dagBuilder.addDependency(query_emb, mix_search_recall);
        // Together with the query_emb edge just above, these thirteen edges make the merge wait
        // for every recall node.
        dagBuilder.addDependency(search_movie_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_exact_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_cid_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_others_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_product_contain_end_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_same_cid_fully_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_same_cid_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_product_end_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_fully_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_ner_drop_match_recall, mix_search_recall);
        dagBuilder.addDependency(search_product_bottom_recall, mix_search_recall);
        dagBuilder.addDependency(search_re_weight_recall, mix_search_recall);
        dagBuilder.addDependency(search_random_recall, mix_search_recall);
        //结果格式化
        dagBuilder.addDependency(mix_search_recall, result);
        // The cache write runs only after ACM tagging, which in turn runs only after formatting.
        dagBuilder.addDependency(result, acm_process);
        dagBuilder.addDependency(acm_process, cache_write);
    }
}
