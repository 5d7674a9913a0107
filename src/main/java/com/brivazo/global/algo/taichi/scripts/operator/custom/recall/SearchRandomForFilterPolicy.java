/*
 * Recall operator that runs a random-for-filter search with the user's item history. It runs only
 * when the query has no words left in withoutStopWordsList. In every other case it writes an
 * empty-list result under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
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

public class SearchRandomForFilterPolicy extends CommonOperatorSync {

    public String output;

    public SearchRandomForFilterPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // A null QRMap or a missing key gives an empty list, which counts as no content, so the
        // search still runs.
        List<String> oriDistinctWordList = (List<String>) MapUtils.getObject(resultMap, "withoutStopWordsList", new ArrayList<String>());
        String oriDistinctWord = StringUtils.join(oriDistinctWordList, " ");
        //escape for has content
        if(StringUtils.isNotBlank(oriDistinctWord))
        {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // The history is fetched only on the path that searches, after the content check has
        // passed.
        List<String> historyItems = CacheTool.getHistoryItemId(taichiContext);
        SearchRequest searchRandomQuery = EsItemSearchTool.searchRandomForFilterQuery(taichiContext, historyItems);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRandomQuery);
        // The hits are tagged with this policy's code before being published under the output key.
        AcmTool.addAcmPmTag(finalResult, "106");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
