/*
 * Recalls items whose titles exactly match the query's distinct words, but only for longer
 * queries. It runs when the original distinct words are non-blank and the joined distinct words
 * split into more than five space-separated tokens. An exact-match query over the source param and
 * history ids fetches rowsNum × rowsParam hits. A title-length filter against the distinct words
 * then runs, and the survivors are tagged "107" and published.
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

public class SearchExactMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchExactMatchPolicy.class);

    public String output;
    public SearchExactMatchPolicy(String output){this.output = output;}

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // A missing "source" param becomes -1 and is passed on unchanged.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        // Counts tokens by splitting the joined text on single spaces; a list element that itself
        // contains a space counts as several tokens.
        Integer wordLen = distinctWords.split(" ").length;

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

        // Short queries are left to other recalls; e.g. "a b c d e f" has 6 tokens and is
        // searched, while "a b c d e" has 5 and publishes an empty list.
        if (StringUtils.isBlank(oriDistinctWords) || wordLen <= 5) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        BoolQueryBuilder exactMatchQuery = EsItemSearchTool.searchExactMatchQuery(taichiContext, source, distinctWords, historyList);
        // Size uses the context's rowsNum rather than the request rows; e.g. rowsNum 10 with
        // rowsParam 3 asks for 30 hits.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, exactMatchQuery, rowsNum * rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The filter runs after the fetch, so the published list can hold fewer hits than were
        // requested.
        finalResult = EsItemSearchTool.titleLenFilter(finalResult, distinctWords);
        AcmTool.addAcmPmTag(finalResult, "107");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
