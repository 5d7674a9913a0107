/*
 * Recall operator that runs the same full-match query as SearchFullyMatchPolicy but fetches a
 * larger, non-collapsing result page. execute gathers the history ids, source, synonyms, distinct
 * words and brand words from the context and exits with an empty list when the original distinct
 * words are blank. Otherwise it asks EsItemSearchTool.searchFullyMatchQuery for the bool query and
 * wraps it with TopNewBiz at size 200. It runs the request through EsTool.search, tags the hits
 * "113" and stores them under the output key.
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

public class SearchFullyNegativeMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchFullyNegativeMatchPolicy.class);

    /**
     * Context key for the result list; it is fixed at construction and written on every exit from
     * execute.
     */
    public String output;

    public SearchFullyNegativeMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // A missing "source" param becomes -1 before it reaches the query builder.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // Falls back to an empty map when preResultMap is null or lacks "synonymWordsMap", so the
        // builder always gets a map.
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // The blank test uses the original word list, but the search below uses distinctWords. An
        // empty original list therefore skips the search even when distinctWords has content.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();

        // 全匹配召回
        BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchFullyMatchQuery(taichiContext, source, synonymWordsMap, distinctWords, brandWords, historyList);
        // Unlike SearchFullyMatchPolicy, this wraps the query with TopNewBiz at size 200 and runs
        // it with EsTool.search rather than collapseSearch. The tag stays "113", so downstream
        // code cannot tell the two policies' hits apart by tag.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, fullyMatchQuery, 200, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "113");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
