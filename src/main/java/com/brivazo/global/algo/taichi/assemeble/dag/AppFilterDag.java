/*
 * Builds the app filter graph in three stages. Query preprocessing fans out to seven extraction
 * nodes (brand, product, attribute, stop, distinct, associative and website words), their outputs
 * join in one merge node, and a single filter recall policy then feeds result formatting. Cache
 * read starts with no parents and joins the query branch only at recall. Unlike AlbumPageRecDag
 * there is no scatter, ACM or cache write step, and preprocessing is built with all three of its
 * trailing arguments null.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchAssociativeQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchAttributeQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFilterRecPolicy;

/**
 * Carries no scene annotation, whereas AppFilterDagV1, which builds the same query stage, is
 * tagged with one.
 */
public class AppFilterDag extends AbstractDag {

    /**
     * dagContext is not read in this method, so every request gets the same graph shape.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {


        //缓存读取
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", searchFilterReadOperator());

        //query 预处理
        NormalDagNode<TaichiContext, TaichiResult> queryPreProcess = $("query预处理", new QueryPreProcessOperator("preResultMap", null, null, null));

        //品牌词提取
        NormalDagNode<TaichiContext, TaichiResult> brandQuery = $("query品牌词提取", new SearchBrandQuery("brandWordsList"));

        //产品词提取
        NormalDagNode<TaichiContext, TaichiResult> productQuery = $("query产品词提取", new SearchProductQuery("productWordsList", "productAllList", "sameProductMapRes"));

        //属性词提取
        NormalDagNode<TaichiContext, TaichiResult> attributeQuery = $("query属性词提取", new SearchAttributeQuery("attributeWordsList"));

        //停用词提取
        NormalDagNode<TaichiContext, TaichiResult> othersQuery = $("query停用词提取", new SearchOthersQuery("othersWordsList"));

        //去重词提取
        NormalDagNode<TaichiContext, TaichiResult> distinctQuery = $("query去重词提取", new SearchDistinctQuery("distinctWordsList"));

        //联想词提取
        NormalDagNode<TaichiContext, TaichiResult> associativeQuery = $("query联想词提取", new SearchAssociativeQuery("associativeWordsList"));

        //网站提取
        NormalDagNode<TaichiContext, TaichiResult> websiteQuery = $("网站提取", new SearchWebsiteQuery("sourceIdList", "sourceQuery"));

        //合并query
        NormalDagNode<TaichiContext, TaichiResult> mixQueryReWrite = $("qr合并", new MixQueryReWriteOperator("QRMap"));

        //召回
        NormalDagNode<TaichiContext, TaichiResult> searchFilterRecall = $("filter功能模块", new SearchFilterRecPolicy("finalOutField"));

        //结果格式化
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());

        //query
        dagBuilder.addDependency(queryPreProcess, brandQuery);
        // Every extraction node depends on preprocessing; website extraction also waits for the
        // brand, product and distinct-word extractions, whose lists it reads.
        dagBuilder.addDependency(queryPreProcess, productQuery);
        dagBuilder.addDependency(queryPreProcess, attributeQuery);
        dagBuilder.addDependency(queryPreProcess, othersQuery);
        dagBuilder.addDependency(queryPreProcess, distinctQuery);
        dagBuilder.addDependency(queryPreProcess, associativeQuery);
        dagBuilder.addDependency(queryPreProcess, websiteQuery);
        dagBuilder.addDependency(brandQuery, websiteQuery);
        dagBuilder.addDependency(productQuery, websiteQuery);
        dagBuilder.addDependency(distinctQuery, websiteQuery);

        // The merge node waits on all seven extraction nodes, so QR merging sees every word list
        // at once. Any extraction left out here could still be running when merging starts.
        dagBuilder.addDependency(brandQuery, mixQueryReWrite);
        dagBuilder.addDependency(productQuery, mixQueryReWrite);
        dagBuilder.addDependency(attributeQuery, mixQueryReWrite);
        dagBuilder.addDependency(othersQuery, mixQueryReWrite);
        dagBuilder.addDependency(distinctQuery, mixQueryReWrite);
        dagBuilder.addDependency(associativeQuery, mixQueryReWrite);
        dagBuilder.addDependency(websiteQuery, mixQueryReWrite);

        //recall
        dagBuilder.addDependency(mixQueryReWrite, searchFilterRecall);
        // Recall has three parents: the merged query, the cache read and preprocessing. Without
        // this edge nothing would order recall after the cache read.
        dagBuilder.addDependency(cacheRead, searchFilterRecall);
        // Recall already follows preprocessing through the merge node, so this edge adds no wait;
        // it records the direct link.
        dagBuilder.addDependency(queryPreProcess, searchFilterRecall);

        //result
        dagBuilder.addDependency(searchFilterRecall, result);
    }
}
