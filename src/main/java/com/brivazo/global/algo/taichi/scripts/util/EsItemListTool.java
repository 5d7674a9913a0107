/*
 * Builds a request on the item_list index with no query set, which Elasticsearch runs as
 * match-all. The documents come back with the highest itemNum first.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Es查询工具类,提供Es查询语句做构建功能
 */
public class EsItemListTool {

    /**
     * 查询item列表,按itemNum降序取前2000条
     * @param taichiContext
     * @return
     */
    public static SearchRequest itemRecQuery(TaichiContext taichiContext) {
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource();
        sourceBuilder.from(0);
        // A fixed 2000 hits from offset 0; this method offers no paging beyond them.
        sourceBuilder.size(2000);
        sourceBuilder.sort("itemNum", SortOrder.DESC);
        SearchRequest searchRequest = new SearchRequest("item_list");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }



}
