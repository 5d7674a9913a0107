/*
 * Picks random hot search words. hotWordQuery asks the index for up to 200 entries whose rank lies
 * between 1 and 500 and whose query is not in the user's history list. execute collects the
 * non-null query values, shuffles them, and stores the first rows of them as display/term maps
 * under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchHotWordRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchHotWordRecPolicy.class);

    public String output;

    public Integer single_weighting_num = 2;

    public String[] weighting_hot_words = {"Skiing", "camping", "skateboarding", "surfing","riding"};


    public long weighting_end_time_millis = 1651334400000L;  // end_time: 2022-5-1 0:0:0 HK

    public SearchHotWordRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        List<String> historyKeyWords = CacheTool.getHistoryItemId(taichiContext);

        int size = taichiParam.getRows();

        // The history list from CacheTool serves as the exclusion list for the query.
        List<Map<String, Object>> hotWordResult = EsTool.search(taichiContext, hotWordQuery(historyKeyWords));

        List<String> hotWords = new ArrayList<>();


        if (CollectionUtils.isNotEmpty(hotWordResult)) {
            for (Map<String, Object> mp : hotWordResult) {
                // Entries without a query field are skipped.
                Object word = MapUtils.getObject(mp, "query");
                if (word != null) {
                    hotWords.add(word.toString());
                }
            }
        }

        //pick random hot words
        Collections.shuffle(hotWords);

        // The list was shuffled just before, so this takes a random subset. With rows 10 and 150
        // words, 10 random words are kept; with rows 10 and 6 words, all 6 are kept in random
        // order.
        List<String> result = hotWords.subList(0, Math.min(size, hotWords.size()));

        List<Map<String, Object>> recData = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(result)) {
            for (String word : result) {
                Map<String, Object> mp = new HashMap<>();
                mp.put("display", word);
                mp.put("term", word);
                recData.add(mp);
            }
        }
        taichiContext.putOperatorParam(output, recData);
    }

    /**
     * Builds a bool query with no scoring clauses: rank must be one of 1..500, and the query.query
     * field must not match any of filterIds. It returns up to 200 hits with the rank and query
     * fields, and sets no sort.
     */
    public static SearchRequest hotWordQuery(List<String> filterIds) {
        // Holds the 500 allowed rank values: ids[i] = i + 1, so ids runs from 1 through 500.
        int[] ids = new int[500];
        for (int i = 0; i < 500; i++) ids[i] = (i + 1);
        QueryBuilder filterCacheQuery = QueryBuilders.termsQuery("query" + ".query", filterIds);
        // The rank condition sits in filter context, so it restricts hits without scoring them.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery("rank", ids)).mustNot(filterCacheQuery);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(200);
        sourceBuilder.fetchSource(new String[]{"rank", "query"}, null);

        SearchRequest searchRequest = new SearchRequest("hot_words_amz123_filter");
        searchRequest.source(sourceBuilder);

        return searchRequest;
    }

}
