/*
 * Supplies random shading words. shadingListQuery requests up to 200 documents from the
 * "rank_search" index with only the title and id fields. execute shuffles them, keeps the first
 * rows, and copies each title into a display field before storing the list under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchShadingListRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchShadingListRecPolicy.class);

    public String output;

    public SearchShadingListRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        List<String> historyKeyWords = CacheTool.getHistoryItemId(taichiContext);

        int size = taichiParam.getRows();

        List<Map<String, Object>> shadingListResult = EsTool.search(taichiContext, shadingListQuery(historyKeyWords));

        // Shuffling before slicing makes the kept entries a random sample of the fetched hits.
        Collections.shuffle(shadingListResult);

        // The result is a subList view of the shuffled hits; rows 5 with 3 hits keeps all 3.
        List<Map<String, Object>> result = shadingListResult.subList(0, Math.min(size, shadingListResult.size()));

        for (Map<String, Object> tmp : result) {
            // A hit without a title gets an empty display. The hit maps are changed in place.
            tmp.put("display", MapUtils.getString(tmp, "title", ""));
        }

        taichiContext.putOperatorParam(output, result);
    }

    public static SearchRequest shadingListQuery(List<String> filterIds) {
        // Matches every document; no sort fixes which 200 come back.
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(QueryBuilders.matchAllQuery());

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(200);
        sourceBuilder.fetchSource(new String[]{"title", "id"}, null);

        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);

        return searchRequest;
    }
}
