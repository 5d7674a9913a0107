/*
 * Runs a fully-matching Elasticsearch recall on the rewritten query words and stores the hits,
 * tagged "117", under the configured output key. execute reads history item ids, the "QRMap" word
 * lists and the synonym map and row multiplier from the context. It writes an empty list and stops
 * when the words without stop words are blank. Otherwise it builds the query from the distinct and
 * brand words, sizes it with TopBiz, and searches with EsTool.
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

public class SearchWithoutStopFullyMatchPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchWithoutStopFullyMatchPolicy.class);


    public String output;


    public SearchWithoutStopFullyMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // QRMap is read here as lists only, while other operators read it as Map<String, Object>.
        Map<String, List<String>> resultMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        Integer source =  MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // The synonym map is read straight from the context here, unlike the product website
        // policy, which takes it from "preResultMap".
        Map<String, List<String>> synonymWordsMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList =  (List<String>) taichiContext.getOperatorParam("cidSpecialList");
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        // Because resultMap is typed with list values, the generic getObject returns a list
        // without a cast; a missing map or key yields the empty default.
        List<String> withoutStopWordsList = MapUtils.getObject(resultMap, "withoutStopWordsList", new ArrayList<>());
        String withoutStop = StringUtils.join(withoutStopWordsList, " ").trim();
        List<String> distinctWordsList =  MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        // Only the stop-word-free words gate the search; the query itself is built from
        // distinctWords and brandWords.
        if (StringUtils.isBlank(withoutStop)) {
            taichiContext.putOperatorParamWithEmptyList(this.output);
            return;
        }
        List<String> brandWordsList =  MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchFullyMatchQuery(taichiContext, source, synonymWordsMap, distinctWords, brandWords, historyList);
        // The size comes from the request's rows times rowsParam rather than rowsNum, so rows 10
        // and rowsParam 5 ask for 50 hits; TopBiz takes no distinct words.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, fullyMatchQuery, taichiParam.getRows()*rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "117");
        taichiContext.putOperatorParam(this.output, finalResult);
    }
}
