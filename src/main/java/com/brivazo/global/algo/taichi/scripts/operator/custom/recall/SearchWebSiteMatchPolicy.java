/*
 * Builds and runs an Elasticsearch recall for website items from the query-rewrite words and
 * source ids stored in the context's operator params, then stores the tagged hits under the
 * configured output key. execute first reads the history item ids, the "QRMap" word lists and the
 * row counts. It then writes an empty list and stops when the joined original distinct words or
 * the joined source ids are blank. Otherwise the query from searchWebsiteQuery is wrapped by
 * TopNewBiz, searched with EsTool and tagged before being stored.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchWebSiteMatchPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchWebSiteMatchPolicy.class);


    /**
     * Context key for this operator's result; both early exits write an empty list under this same
     * key, so later readers find a value either way.
     */
    public String output;


    public SearchWebSiteMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap =  (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // MapUtils.getInteger falls back to -1 when "source" is missing from the request params or
        // cannot be read as a number.
        Integer source =  MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        List<String> distinctWordsList =  (List<String>)MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        // The joined distinct words are not trimmed and go only to TopNewBiz; the blank check
        // below uses the original distinct words instead.
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        List<String> oriDistinctWordsList =  (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(this.output);
            return;
        }
        List<String> sourceIdList = (List<String>) taichiContext.getOperatorParam("sourceIdList");
        // The ids are joined only to test for blankness; the list itself is what
        // searchWebsiteQuery receives.
        String sourceId = StringUtils.join(sourceIdList, " ").trim();
        List<String> sourceQueryList = (List<String>) taichiContext.getOperatorParam("sourceQuery");
        String sourceQuery = StringUtils.join(sourceQueryList, " ").trim();
        if (StringUtils.isBlank(sourceId)) {
            taichiContext.putOperatorParamWithEmptyList(this.output);
            return;
        }
        BoolQueryBuilder websiteQuery = EsItemSearchTool.searchWebsiteQuery(taichiContext, source, sourceIdList, sourceQuery, historyList);
        // The size is rowsNum times rowsParam, so 20 and 3 ask for 60 hits; both values are
        // unboxed here and so must be present in the context.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, websiteQuery, rowsNum*rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // Every hit is tagged with "114", the same tag the product-matching variant uses.
        AcmTool.addAcmPmTag(finalResult, "114");
        taichiContext.putOperatorParam(this.output, finalResult);
    }
}
