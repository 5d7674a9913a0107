/*
 * Produces associative suggestions for a typed query. execute runs
 * SearchFilterTool.queryOriFilterProcess on the context, then reads queryWords, lowercases it,
 * URL-decodes it and cleans it. It fetches rows suggestions through
 * EsKeywordRelationTool.associativeListQuery and adds a highlightWord to each hit, in which the
 * query tokens are wrapped in em tags. The hits are then stored under output.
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAssociativeListRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchAssociativeListRecPolicy.class);

    public String output;

    public SearchAssociativeListRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam =taichiContext.getTaichiParam();
        SearchFilterTool.queryOriFilterProcess(taichiContext);

        String queryWords = "";

        // A missing queryWords parameter leaves the empty string.
        if (taichiParam.getParams().containsKey("queryWords")) {
            queryWords = ((String)taichiParam.getParams().get("queryWords")).toLowerCase();
        }

        // queryWords做urlDecode以及清洗
        try {
            queryWords = URLDecoder.decode(queryWords, "utf-8");
            queryWords = QueryReWriteTool.algoTitleCleaner(queryWords);
        } catch (Exception e) {
            // On failure, queryWords keeps the value from the last step that succeeded, and the
            // search still runs with it.
            log.warn("queryWords urldecode fail and queryWords is {}", queryWords, e);
        }

        int size = taichiParam.getRows();
        SearchRequest associativeWordQuery = EsKeywordRelationTool.associativeListQuery(taichiContext, queryWords, size);
        List<Map<String, Object>> finalWordResult = EsTool.search(taichiContext, associativeWordQuery);

        for (Map<String, Object> finalWord : finalWordResult) {
            String highlightedTitle = (String) MapUtils.getObject(finalWord, "title", "");
            highlightedTitle = highlightedTitle.toLowerCase();
            // The title is HTML-escaped the same way as each token so the two compare alike. The
            // leading space lets the first word of the title match as a word start.
            highlightedTitle = " " + StringEscapeUtils.escapeHtml4(highlightedTitle);
            for (String word : queryWords.split(" ")) {
                String escapedWord = StringEscapeUtils.escapeHtml4(word);
                // Only the first occurrence of " token" is wrapped. Pattern.quote and
                // quoteReplacement keep regex characters and $ in the token literal. For example,
                // title "Red Shoes" with query "red" gives "<em>red</em> shoes" after the trim.
                highlightedTitle = highlightedTitle.replaceFirst(Pattern.quote(" " + escapedWord),
                        Matcher.quoteReplacement(" <em>" + escapedWord + "</em>"));
            }
            finalWord.put("highlightWord", highlightedTitle.trim());
        }

        taichiContext.putOperatorParam(output, finalWordResult);
    }

}
