/*
 * Builds Elasticsearch requests for user behaviour and saved-item data and turns returned hit maps
 * into plain string lists. upsQuery reads the caller's identity from TaichiContext, uid when
 * present, else the device id, and fetches that user's events of the given types. upsItemQuery
 * searches the same ups index across all users with chosen items left out. userSaveQuery reads
 * user_pin_search. The event and saved-item queries sort newest first, and parseUpsField turns the
 * source maps of such hits into a list of one field's values.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class EsUpsTool {
    /**
     * Pulls one field out of each hit map in order. MapUtils.getString gives null for a missing
     * key and converts non-string values with toString, so the result has one entry per input map,
     * nulls included; a null or empty input yields an empty list.
     */
    public static List<String> parseUpsField(List<Map<String, Object>> upsData, String fieldName) {
        List<String> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(upsData)) {
            return result;
        }
        for (Map<String, Object> map : upsData) {
            String field = MapUtils.getString(map, fieldName);
            result.add(field);
        }
        return result;
    }

    public static SearchRequest upsQuery(TaichiContext taichiContext, List<String> eids, Integer size) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A user id takes priority; only when hasUid is false does the query fall back to the
        // exact device id on did.keyword.
        boolean isUid = taichiParam.hasUid();
        QueryBuilder clickQuery;
        if (isUid) {
            clickQuery = QueryBuilders.termQuery("uid", taichiParam.getUid());
        } else {
            clickQuery = QueryBuilders.termQuery("did.keyword", taichiParam.getDid());
        }
        QueryBuilder eidQuery = QueryBuilders.termsQuery("eid", eids);
        // Both conditions sit in filter context, so there is no relevance score and the ts sort
        // alone decides the order, newest first.
        QueryBuilder upsQuery = QueryBuilders.boolQuery().filter(clickQuery).filter(eidQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(upsQuery)
                .sort("ts", SortOrder.DESC)
                .from(0)
                .size(size)
                .fetchSource(new String[]{"itemId", "ts", "eid"}, null);
        SearchRequest searchRequest = new SearchRequest("ups");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Fetches the latest events of the given types from all users, leaving out any listed item id;
     * the terms clause sits in mustNot, so these ids are dropped rather than ranked lower.
     */
    public static SearchRequest upsItemQuery(List<String> eids, List<String> filterItemIds, Integer size) {
        QueryBuilder eidQuery = QueryBuilders.termsQuery("eid", eids);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("itemId", filterItemIds);
        QueryBuilder upsQuery = QueryBuilders.boolQuery().filter(eidQuery).mustNot(excludeQuery);
        SortOrder searchOrder = SortOrder.DESC;
        String[] fl = new String[]{"itemId", "ts", "eid"};
        String sortKey = "ts";
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(upsQuery);
        if (StringUtils.isNotEmpty(sortKey)) {
            sourceBuilder.sort(sortKey, searchOrder);
        }
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(fl, null);
        SearchRequest searchRequest = new SearchRequest("ups");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest userSaveQuery(TaichiContext taichiContext, Integer size) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        QueryBuilder uidQuery = QueryBuilders.termQuery("userId", taichiParam.getUid());
        // The range keeps only records with weshopItemId above 0; records where it is 0, negative
        // or absent are left out.
        QueryBuilder idQuery = QueryBuilders.rangeQuery("weshopItemId").gt(0);
        BoolQueryBuilder userSaveQuery = QueryBuilders.boolQuery().filter(uidQuery).filter(idQuery);
        // Sorting by created descending returns the user's most recent saves first, up to size.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(userSaveQuery)
                .sort("created", SortOrder.DESC)
                .from(0)
                .size(size)
                .fetchSource(new String[]{"id", "weshopItemId", "created"}, null);
        SearchRequest searchRequest = new SearchRequest("user_pin_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }
}
