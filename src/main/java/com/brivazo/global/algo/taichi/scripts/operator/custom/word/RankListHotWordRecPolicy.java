/*
 * Recommends popular search words from the "rank_hot_search" index. rankHotWordQuery builds a
 * request for up to 200 valid entries that are not in the user's history list, and EsTool.search
 * runs it. execute orders the hits by popularity, keeps their non-null searchName values, and
 * writes the first rows of them to the output key as display/term maps.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Comparator;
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
import org.elasticsearch.search.sort.SortOrder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RankListHotWordRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(RankListHotWordRecPolicy.class);

    /**
     * Key under which execute stores its list in the context; the constructor sets it.
     */
    public String output;

    public RankListHotWordRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        List<String> historyKeyWords = CacheTool.getHistoryItemId(taichiContext);

        int size = taichiParam.getRows();

        List<Map<String, Object>> hotWordResult = EsTool.search(taichiContext, rankHotWordQuery(historyKeyWords));

        // Re-sorts the hits in memory, highest popularity first. Each hit's popularity value is
        // cast to int, so the index must return it as an Integer.
        hotWordResult.sort(Comparator.comparing((Map<String, Object> h) -> (int) h.get("popularity")).reversed());

        List<String> hotWords = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(hotWordResult)) {
            for (Map<String, Object> mp : hotWordResult) {
                // Hits without a searchName are skipped, so fewer words than hits can remain.
                Object word = MapUtils.getObject(mp, "searchName");
                if (word != null) {
                    hotWords.add(word.toString());
                }
            }
        }

        // Caps the list at rows. With rows 10 and 4 words, all 4 are kept; with rows 10 and 30
        // words, the 10 most popular are kept.
        List<String> result = hotWords.subList(0, Math.min(size, hotWords.size()));

        List<Map<String, Object>> recData = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(result)) {
            for (String word : result) {
                Map<String, Object> mp = new HashMap<>();
                // display and term carry the same word.
                mp.put("display", word);
                mp.put("term", word);
                recData.add(mp);
            }
        }

        taichiContext.putOperatorParam(output, recData);
    }

    /**
     * Builds the query: isValid must equal 1, and searchName.keyword_normalize must not be any of
     * filterIds. It returns at most 200 hits, sorted by popularity descending, with only the
     * popularity and searchName fields.
     */
    public static SearchRequest rankHotWordQuery(List<String> filterIds) {
        QueryBuilder filterCacheQuery = QueryBuilders.termsQuery("searchName" + ".keyword_normalize", filterIds);
        QueryBuilder matchQuery = QueryBuilders.termQuery("isValid", 1);
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(matchQuery).mustNot(filterCacheQuery);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(200);
        sourceBuilder.sort("popularity", SortOrder.DESC);
        sourceBuilder.fetchSource(new String[]{"popularity", "searchName"}, null);

        SearchRequest searchRequest = new SearchRequest("rank_hot_search");
        searchRequest.source(sourceBuilder);

        return searchRequest;
    }
}
