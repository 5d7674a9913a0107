/*
 * Recalls a batch of items from the search index through a random query, but only for requests
 * whose query has no words left after stop-word removal. Otherwise it writes an empty list to its
 * output slot. Item ids from the cached history are handed to the random query builder. The
 * results get the "106" tag before being stored under the output name.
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

public class SearchRandomPolicy extends CommonOperatorSync {

    public String output;

    public SearchRandomPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        List<String> oriDistinctWordsList = (List<String>)MapUtils.getObject(resultMap, "withoutStopWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // Any non-blank text means the request has a real query, so this policy yields nothing. A
        // missing QRMap or word list falls back to an empty list, because MapUtils is null-safe,
        // and so passes on to the random search.
        if (StringUtils.isNotBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        List<String> historyItems = CacheTool.getHistoryItemId(taichiContext);
        SearchRequest searchRandomQuery = EsItemSearchTool.searchRandomQuery(taichiContext, historyItems);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRandomQuery);
        AcmTool.addAcmPmTag(finalResult, "106");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
