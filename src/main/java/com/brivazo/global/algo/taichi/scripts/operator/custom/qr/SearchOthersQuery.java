/*
 * Builds the list of "other" query words from the previous stage's "preResultMap", which it reads
 * from the context. It runs two Elasticsearch tag lookups with the same argument 4. One lookup
 * uses word grids built from the lemmatized tokens and the other uses grids built from the raw
 * lowercased query. Words from the raw-query side come first. A lemma-side word is added only
 * through its original form in lemmaToOriMap. A blank query writes an empty list and sends no
 * request.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchOthersQuery extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchOthersQuery.class);
    public String output;

    public SearchOthersQuery(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        taichiContext.getTaichiParam();
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        String queryWords = (String) MapUtils.getObject(preResultMap, "newQueryWords", "");
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());
        // Blank or whitespace-only input stops before any search, but the output key is still set,
        // to an empty list.
        if (StringUtils.isBlank(queryWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // Splitting on single spaces keeps empty tokens, so "a  b" gives ["a", "", "b"], and those
        // reach the grid builder.
        List<String> queryList = Arrays.asList(queryWords.toLowerCase().split(" "));
        //query分词结果
        List<String> typeQueryList = (List<String>) MapUtils.getObject(preResultMap, "lemmaWordResult", new ArrayList<>());
        //query分词结果组合后的结果
        List<String> queryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
        List<String> oriQueryWordsList = QueryReWriteTool.getWordGridProcess(queryList);

        //构造es标注其他的请求
        SearchRequest searchOthersRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(
                taichiContext, queryWordsList, 4);
        // This request mirrors the lemma-side one but covers the raw tokens, so surface forms
        // absent from the lemma grid can still match.
        SearchRequest oriSearchOthersRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(
                taichiContext, oriQueryWordsList, 4);
        List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchOthersRequest);
        List<Map<String, Object>> oriWordResult = EsTool.search(taichiContext, oriSearchOthersRequest);
        List<String> othersQueryList = new ArrayList<>();
        // A hit without a "word" field contributes an empty string rather than being skipped.
        for (Map<String, Object> tmp : wordResult) {
            othersQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
        }
        List<String> oriOthersQueryList = new ArrayList<>();
        for (Map<String, Object> tmp : oriWordResult) {
            oriOthersQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
        }
        //去重
        List<String> finalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(othersQueryList, queryWordsList);
        List<String> oriFinalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(oriOthersQueryList, oriQueryWordsList);

        // The raw-query results seed the list, so they take precedence in both order and
        // deduplication over the lemma-side words merged below.
        List<String> finalList = new ArrayList<>();
        finalList.addAll(oriFinalQueryWordList);
        for (String othersWord : finalQueryWordList) {
            // Suppose the lemma "shoe" maps to "shoes". Then "shoes" is appended only if neither
            // "shoe" nor "shoes" is already present. A lemma word with no map entry is dropped
            // entirely.
            if (!finalList.contains(othersWord) && queryMap.containsKey(othersWord) && !finalList.contains(queryMap.get(othersWord))) {
                finalList.add(queryMap.get(othersWord));
            }
        }
        taichiContext.putOperatorParam(output, finalList);
    }
}
