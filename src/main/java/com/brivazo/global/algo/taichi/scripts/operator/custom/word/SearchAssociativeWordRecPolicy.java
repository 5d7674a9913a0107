/*
 * Builds typeahead suggestions from two sources and interleaves them. execute cleans queryWords,
 * then runs a word suggestion request and a website suggestion request through
 * EsTool.searchSuggest, both built from the same cleaned query and rows value. Blank suggestWord
 * values and duplicates across both lists are dropped. The lists are then merged in rounds of
 * three words and one website, and the merged list is stored under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;
import com.brivazo.global.algo.taichi.scripts.util.SearchFilterTool;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAssociativeWordRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchAssociativeWordRecPolicy.class);

    public String output;

    public SearchAssociativeWordRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam =taichiContext.getTaichiParam();
        SearchFilterTool.queryOriFilterProcess(taichiContext);

        String queryWords = "";

        // If queryWords is absent, the query stays as the empty string.
        if (taichiParam.getParams().containsKey("queryWords")) {
            queryWords = ((String)taichiParam.getParams().get("queryWords")).toLowerCase();
        }

        // queryWords做urlDecode以及清洗
        try {
            queryWords = URLDecoder.decode(queryWords, "utf-8");
            queryWords = QueryReWriteTool.algoTitleCleaner(queryWords);
        } catch (Exception e) {
            // If decoding or cleaning throws, both requests are still built from the value reached
            // so far.
            log.warn("queryWords urldecode fail and queryWords is {}", queryWords, e);
        }

        int size = taichiParam.getRows();
        SearchRequest associativeWordQuery = EsKeywordRelationTool.associativeWordQuery(taichiContext, queryWords, size);
        List<Map<String, Object>> oriFinalWordResult = EsTool.searchSuggest(taichiContext, associativeWordQuery, queryWords, size);

        SearchRequest associativeWebQuery = EsKeywordRelationTool.associativeWebSiteQuery(taichiContext, queryWords, size);
        List<Map<String, Object>> oriFinalWebResult = EsTool.searchSuggest(taichiContext, associativeWebQuery, queryWords, size);

        // 去重并初始化结果
        HashSet<String> resultWord = new HashSet<>();
        List<Map<String, Object>> finalWordResult = new ArrayList<>();
        List<Map<String, Object>> finalWebResult = new ArrayList<>();
        for (Map<String, Object> res : oriFinalWordResult) {
            String word = MapUtils.getString(res, "suggestWord", "");
            if (StringUtils.isNotBlank(word) && !resultWord.contains(word)) {
                finalWordResult.add(res);
                resultWord.add(word);
            }
        }

        // Keeps only website suggestions not already seen among the word suggestions or earlier
        // website hits.
        for (Map<String, Object> res : oriFinalWebResult) {
            String word = MapUtils.getString(res, "suggestWord", "");
            if (StringUtils.isNotBlank(word) && !resultWord.contains(word)) {
                finalWebResult.add(res);
                resultWord.add(word);
            }
        }

        // 构建最终结果
        List<Map<String, Object>> finalResult = new ArrayList<>();
        // Each of the ten rounds moves up to three word results and then one website result, so
        // the output holds at most 40 entries. For example, 7 words and 2 sites give w1 w2 w3 s1
        // w4 w5 w6 s2 w7.
        for (int recallIndex = 0; recallIndex < 10; recallIndex++) {
            if (CollectionUtils.isNotEmpty(finalWordResult)) {
                finalResult.addAll(finalWordResult.subList(0, Math.min(3, finalWordResult.size())));
                // Clearing the subList view removes the copied items from finalWordResult, so the
                // next round starts at the next item. addAll has already copied them before the
                // clear.
                finalWordResult.subList(0, Math.min(3, finalWordResult.size())).clear();
            }

            if (CollectionUtils.isNotEmpty(finalWebResult)) {
                finalResult.addAll(finalWebResult.subList(0, Math.min(1, finalWebResult.size())));
                // The same take-then-clear step, one website entry per round.
                finalWebResult.subList(0, Math.min(1, finalWebResult.size())).clear();
            }
        }

        taichiContext.putOperatorParam(output, finalResult);
    }

}
