/*
 * Builds Elasticsearch search requests for the album_search index. RandomQuery puts several
 * clauses into one bool query: a live time window, status 1, a type taken from the request params,
 * and an exclusion list. It then orders hits by a random script value and returns only a few
 * source fields. albumIdsQuery looks up a single album by its document id. Neither method runs the
 * search; callers execute the SearchRequest that is returned.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.util.List;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.IdsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.ScriptSortBuilder;

/**
 * Es查询工具类,提供Es查询语句做构建功能
 */
public class EsAlbumSearchTool {

    public static SearchRequest RandomQuery(TaichiContext taichiContext, List<String> filterItems) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        // Time is in epoch seconds, so startTime and endTime are compared as seconds. Both bounds
        // are strict, so an album whose startTime equals the current second is not matched yet.
        Long currentTime = System.currentTimeMillis() / 1000;
        // 1. 有效时间的判断
        RangeQueryBuilder startTimeQuery = QueryBuilders.rangeQuery("startTime").lt(currentTime);
        RangeQueryBuilder endTimeQuery = QueryBuilders.rangeQuery("endTime").gt(currentTime);

        // 2. 过滤的已经曝光过的
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", filterItems);
        // status and type are must clauses and the exclusion is must_not. The two time ranges go
        // in as filters, so they restrict hits without affecting score. MapUtils.getInteger yields
        // null when the params map has no convertible "type" entry.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
            .must(QueryBuilders.termQuery("status", 1))
            .must(QueryBuilders.termQuery("type", MapUtils.getInteger(taichiContext.getTaichiParam().getParams(), "type")))
            .mustNot(excludeQuery)
            .filter(startTimeQuery)
            .filter(endTimeQuery);

        // 3. 随机排序
        Script script = new Script("Math.random()");
        // Math.random() as the sort key gives a new order on each call, so repeated requests with
        // the same exclusion list sample different albums.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // Page size comes directly from getRows(), and fetchSource limits _source to the three
        // listed fields.
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(finalQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows())
            .fetchSource(new String[] {"id", "relatedSiteIds", "topItemIds"}, null);
        SearchRequest searchRequest = new SearchRequest("album_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest albumIdsQuery(Long albumId) {
        // Matches the document _id rather than the id field, so albumId must equal the indexed
        // document id. Size 1 is enough because an _id matches at most one document.
        IdsQueryBuilder albumIdQuery = QueryBuilders.idsQuery().addIds(String.valueOf(albumId));
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource().query(albumIdQuery).from(0).size(1)
            .fetchSource(new String[] {"id", "relatedSiteIds"}, null);
        SearchRequest searchRequest = new SearchRequest("album_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

}
