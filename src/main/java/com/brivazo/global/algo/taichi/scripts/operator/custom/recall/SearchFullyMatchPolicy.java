/*
 * Recall operator that runs one full-match item search, but only when the query's original
 * distinct words are not blank. execute reads query-analysis lists from the context entry "QRMap",
 * synonyms from "preResultMap" and the user's history ids from CacheTool. It builds a bool query
 * from the distinct words, brand words, synonyms and history, and runs it as a collapsing request
 * of size 15 through EsTool.collapseSearch. The hits are tagged "113" and stored under the output
 * key, and a blank input stores an empty list instead.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFullyMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchFullyMatchPolicy.class);

    /**
     * Context key that receives this operator's result list. The constructor sets it once, and
     * execute writes to it on both the early-exit path and the normal path.
     */
    public String output;

    public SearchFullyMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // "source" defaults to -1 when the request params lack it, and it is passed unchanged to
        // the query builder.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // MapUtils.getObject returns the fresh empty map when preResultMap is null or has no
        // synonym entry, so the query builder never receives a null synonym map from here.
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        // 有原词全匹配召回
        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // Only the original words decide whether to search, while the query itself is built from
        // distinctWords. Writing an empty list here keeps the output key set even when no search
        // runs.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        // Joining an empty brand list gives an empty string, so brandWords is never null when
        // handed to the query builder.
        String brandWords = StringUtils.join(brandWordsList, " ").trim();

        BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchFullyMatchQuery(taichiContext, source, synonymWordsMap, distinctWords, brandWords, historyList);
        // The request is built by TopCollapseBiz with size 15 and is run by collapseSearch, so the
        // request builder and the search call have to stay paired.
        SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(taichiContext, fullyMatchQuery, 15, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "113");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
