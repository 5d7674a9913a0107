/*
 * Recalls items matching the query once its category words are stripped out. It starts from the
 * stop-word-free text in "QRMap" and removes each key of "cidSpecialMap", using the original
 * wording from "lemmaToOriMap" in "preResultMap" where that differs. The remaining words feed a
 * category match query, along with the special category list from "QRMap", the source param and
 * history ids. The search is a collapse request of fixed size 15 that also receives the distinct
 * words, and its hits are tagged "112". A blank original distinct-word list, or an empty category
 * map, publishes an empty list instead.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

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

public class SearchCidMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchCidMatchPolicy.class);

    public String output;

    public SearchCidMatchPolicy(String output){
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        // Read as Map<String, Object> because besides word lists it holds the nested
        // "cidSpecialMap".
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        // The joined distinct words are not part of the match text; they are only handed to the
        // collapse request.
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

        // The guard uses the original distinct words, not the rewritten ones; a blank value
        // publishes an empty list and stops.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> withoutStopWordsList = (List<String>) MapUtils.getObject(resultMap, "withoutStopWordsList", new ArrayList<>());
        // Trimmed once here; the text is trimmed again after the category words are removed.
        String withoutStopWords = StringUtils.join(withoutStopWordsList, " ").trim();

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");

        // Unlike the other word-match recalls, the special category list is read from "QRMap"
        // rather than from a context param.
        List<String> cidSpecialList = (List<String>)MapUtils.getObject(resultMap, "cidSpecialList", new ArrayList<>());
        Map<String, String> cidSpecialMap = (Map<String, String>)MapUtils.getObject(resultMap,"cidSpecialMap", new HashMap<>());
        // A missing "preResultMap" or "lemmaToOriMap" yields an empty map, so every category key
        // is then removed in its own form.
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());

        // Without category words there is nothing to strip, and this recall publishes an empty
        // list.
        if (cidSpecialMap.isEmpty()) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // Visits keys in the map's iteration order and skips blank ones. Each key is swapped for
        // its original form when the lemma map gives a different string. For example, key "shoe"
        // with {"shoe": "shoes"} makes "shoes" the text handed to getReplace with an empty
        // replacement.
        for (String cid : cidSpecialMap.keySet()) {
            if(StringUtils.isNotBlank(cid)){
                String newCid = cid;
                if (queryMap.containsKey(cid) && !cid.equals(queryMap.get(cid))) {
                    newCid = queryMap.get(cid);
                }
                withoutStopWords = QueryReWriteTool.getReplace(withoutStopWords, newCid, "");
            }
        }
        // Removals can leave spaces at the ends, which are trimmed before the query is built.
        String finalWords = withoutStopWords.trim();
        BoolQueryBuilder cidMatchQuery = EsItemSearchTool.searchCidMatchQuery(taichiContext, source, cidSpecialList, finalWords, historyList);
        // Fetch size is fixed at 15, not derived from the request rows or rowsParam.
        SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(taichiContext, cidMatchQuery, 15, distinctWords);
        // Uses the collapse search path to match the collapse request built above.
        List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "112");
        taichiContext.putOperatorParam(output, finalResult);

    }

}
