/*
 * Builds the search_filter_tag graph. Query preprocessing fans out to seven word extraction nodes
 * and a merge node joins them. Twelve separate recall strategy nodes then run from the merged
 * query and the cache read, and an aggregator joins all twelve before result formatting. The query
 * stage is wired like AppFilterDag, but here preprocessing receives flFields, six item field
 * names, as its fourth argument, where AppFilterDag passes null. Each strategy is handed its own
 * output field name, and the aggregator is handed finalOutField, the name AppFilterDag gives its
 * single recall node.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.TagFilterAggOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchAssociativeQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchAttributeQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchAllMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchCidForMoreMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchMovieMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchOthersMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductWithCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchRandomPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSoftMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchWebSiteMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchWithoutStopFullyMatchPolicy;

/**
 * Tags the class with the scene key search_filter_tag and a description; AppFilterDag has no such
 * annotation.
 */
@TaiChiTargetScene(scene = "search_filter_tag", desc = "search_filter_tag auto generate")
public class AppFilterDagV1 extends AbstractDag {

    /**
     * Query analysis matches AppFilterDag, with website extraction after the brand, product and
     * distinct-word extractions.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {
        //list 过滤
        String[] flFields = {"tradeItemId","source","brand","discountPrice","algo_relate_cid","algo_attribute"};

        //缓存读取
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", searchFilterReadOperator());

        //query 预处理
        NormalDagNode<TaichiContext, TaichiResult> queryPreProcess = $("query预处理", new QueryPreProcessOperator("preResultMap", null, null, flFields));

        //品牌词提取
        NormalDagNode<TaichiContext, TaichiResult> brandQuery = $("query品牌词提取", new SearchBrandQuery("brandWordsList"));

        //产品词提取
        NormalDagNode<TaichiContext, TaichiResult> productQuery = $("query产品词提取", new SearchProductQuery("productWordsList", "productAllList", "sameProductMapRes"));

        //停用词提取
        NormalDagNode<TaichiContext, TaichiResult> othersQuery = $("query停用词提取", new SearchOthersQuery("othersWordsList"));

        //属性词提取
        NormalDagNode<TaichiContext, TaichiResult> attributeQuery = $("query属性词提取", new SearchAttributeQuery("attributeWordsList"));

        //去重词提取
        NormalDagNode<TaichiContext, TaichiResult> distinctQuery = $("query去重词提取", new SearchDistinctQuery("distinctWordsList"));

        //联想词提取
        NormalDagNode<TaichiContext, TaichiResult> associativeQuery = $("query联想词提取", new SearchAssociativeQuery("associativeWordsList"));

        //网站提取
        NormalDagNode<TaichiContext, TaichiResult> websiteQuery = $("网站提取", new SearchWebsiteQuery("sourceIdList", "sourceQuery"));

        //合并query
        NormalDagNode<TaichiContext, TaichiResult> mixQueryReWrite = $("qr合并", new MixQueryReWriteOperator("QRMap"));

        //召回策略
        NormalDagNode<TaichiContext, TaichiResult> searchWebSiteMatchRecall = $("query和网站匹配", new SearchWebSiteMatchPolicy("sourceMatchData"));
        // Twelve recall strategy nodes are declared here, each given a different output field name
        // (sourceMatchData above, then movieMatchData and so on). None is linked to another, so
        // the graph imposes no order among them.
        NormalDagNode<TaichiContext, TaichiResult> searchMovieMatchRecall = $("query和电影匹配", new SearchMovieMatchPolicy("movieMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchProductWithCidMatchRecall = $("类目预测和产品词等完全匹配", new SearchProductWithCidMatchPolicy("productWithCidMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchOthersMatchRecall = $("品牌词产品词其他词完全匹配", new SearchOthersMatchPolicy("othersMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchProductMatchRecall = $("产品词完全匹配属性词品牌词弱匹配", new SearchProductMatchPolicy("productMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchFullyMatchRecall = $("query和title完全匹配", new SearchFullyMatchPolicy("fullyMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchWithoutStopFullyMatchRecall = $("query去掉停用词和title完全匹配", new SearchWithoutStopFullyMatchPolicy("withoutStopFullyMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchAllMatchRecall = $("搜索词全部匹配", new SearchAllMatchPolicy("allMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchCidMatchRecall = $("特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配", new SearchCidMatchPolicy("cidMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchCidForMoreMatchRecall = $("类目扩召回", new SearchCidForMoreMatchPolicy("cidForMoreMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchSoftMatchRecall = $("产品词扩召回", new SearchSoftMatchPolicy("softMatchData"));
        NormalDagNode<TaichiContext, TaichiResult> searchRandomRecall = $("无搜索词随机出", new SearchRandomPolicy("randomData"));

        //结果合并
        NormalDagNode<TaichiContext, TaichiResult> tagFilterAggRecall = $("搜索结果合并", new TagFilterAggOperator("finalOutField"));

        //结果格式化
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());

        //query
        dagBuilder.addDependency(queryPreProcess, brandQuery);
        // Preprocessing is the sole root of the query branch: each of the seven extraction nodes
        // lists it as a parent.
        dagBuilder.addDependency(queryPreProcess, productQuery);
        dagBuilder.addDependency(queryPreProcess, attributeQuery);
        dagBuilder.addDependency(queryPreProcess, distinctQuery);
        dagBuilder.addDependency(queryPreProcess, othersQuery);
        dagBuilder.addDependency(queryPreProcess, associativeQuery);
        // Website extraction is the only extraction node with parents beyond preprocessing.
        dagBuilder.addDependency(queryPreProcess, websiteQuery);
        // Website extraction also waits for the brand, product and distinct-word extractions, so
        // it can use their output. Removing one of these edges lets the two run at the same time.
        dagBuilder.addDependency(brandQuery, websiteQuery);
        dagBuilder.addDependency(productQuery, websiteQuery);
        dagBuilder.addDependency(distinctQuery, websiteQuery);

        // Merging waits for all seven extraction nodes. Website extraction is listed here too,
        // even though it already follows brand, product and distinct extraction.
        dagBuilder.addDependency(brandQuery, mixQueryReWrite);
        dagBuilder.addDependency(productQuery, mixQueryReWrite);
        dagBuilder.addDependency(attributeQuery, mixQueryReWrite);
        dagBuilder.addDependency(othersQuery, mixQueryReWrite);
        dagBuilder.addDependency(distinctQuery, mixQueryReWrite);
        dagBuilder.addDependency(associativeQuery, mixQueryReWrite);
        // After this edge the merge node is the single point where query analysis ends, and every
        // recall strategy below hangs off it.
        dagBuilder.addDependency(websiteQuery, mixQueryReWrite);

        //recall
        //单个策略
        dagBuilder.addDependency(mixQueryReWrite, searchWebSiteMatchRecall);
        // Each recall strategy gets the same pair of parents, the merged query and the cache read.
        // Unlike AppFilterDag, no recall node takes preprocessing as a direct parent, though each
        // still runs after it through the merge node.
        dagBuilder.addDependency(cacheRead, searchWebSiteMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchMovieMatchRecall);
        // Without the cache read edge a strategy could start while the cache read is still
        // running, since nothing else orders the two.
        dagBuilder.addDependency(cacheRead, searchMovieMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchProductWithCidMatchRecall);
        dagBuilder.addDependency(cacheRead, searchProductWithCidMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchOthersMatchRecall);
        dagBuilder.addDependency(cacheRead, searchOthersMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchProductMatchRecall);
        dagBuilder.addDependency(cacheRead, searchProductMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchFullyMatchRecall);
        dagBuilder.addDependency(cacheRead, searchFullyMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchWithoutStopFullyMatchRecall);
        dagBuilder.addDependency(cacheRead, searchWithoutStopFullyMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchAllMatchRecall);
        dagBuilder.addDependency(cacheRead, searchAllMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchCidMatchRecall);
        dagBuilder.addDependency(cacheRead, searchCidMatchRecall);

        // The cidForMore and soft strategies are wired like the others, with no edge from any
        // sibling strategy, so neither waits on another strategy's results.
        dagBuilder.addDependency(mixQueryReWrite, searchCidForMoreMatchRecall);
        dagBuilder.addDependency(cacheRead, searchCidForMoreMatchRecall);

        dagBuilder.addDependency(mixQueryReWrite, searchSoftMatchRecall);
        dagBuilder.addDependency(cacheRead, searchSoftMatchRecall);

        // The random strategy is ordered the same way, after the merged query and the cache read,
        // so it too starts only once query analysis completes.
        dagBuilder.addDependency(mixQueryReWrite, searchRandomRecall);
        dagBuilder.addDependency(cacheRead, searchRandomRecall);

        //result
        dagBuilder.addDependency(searchWebSiteMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchMovieMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchProductWithCidMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchOthersMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchProductMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchFullyMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchWithoutStopFullyMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchAllMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchCidMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchCidForMoreMatchRecall, tagFilterAggRecall);
        dagBuilder.addDependency(searchSoftMatchRecall, tagFilterAggRecall);
        // A new strategy needs an edge like these plus its two parent edges above; without the
        // edge here the aggregator would not wait for it.
        dagBuilder.addDependency(searchRandomRecall, tagFilterAggRecall);

        // Formatting follows only the aggregator, so it is the final node. As in AppFilterDag, no
        // cache write comes after it.
        dagBuilder.addDependency(tagFilterAggRecall, result);
    }

}
