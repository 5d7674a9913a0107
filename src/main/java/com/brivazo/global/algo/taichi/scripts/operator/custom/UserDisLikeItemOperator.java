/*
 * Looks up the items the current user or device triggered one fixed event id on in the last 30
 * days, and shares their ids with later operators. execute filters the Elasticsearch index on the
 * uid when the request has one and on the did otherwise. It sorts hits newest first, caps them at
 * recallSize and stores the itemId values in the context under USER_DISLIKE_KEY.
 * getUserDisLikeItems reads that list back, so it only finds something after execute has run on
 * the same context.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class UserDisLikeItemOperator extends CommonOperatorSync {
    public static final String USER_DISLIKE_KEY = "userDisLikeItems";
    /**
     * Upper bound on the number of hits fetched; the constructor overwrites this default with its
     * argument.
     */
    public Integer recallSize=100;

    public UserDisLikeItemOperator(Integer recallSize) {
        this.recallSize = recallSize;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean isUid = taichiParam.hasUid();


        QueryBuilder disLikeQuery;
        if (isUid) {
            disLikeQuery =  QueryBuilders.termQuery("uid.keyword", taichiParam.getUid());
        } else {
            disLikeQuery = QueryBuilders.termQuery("did.keyword", taichiParam.getDid());
        }

        // 30 days in milliseconds: 30*24*3600 is 2,592,000 as an int, and multiplying by 1000L
        // turns it into the long 2,592,000,000, which is beyond int range.
        Long filterTime = System.currentTimeMillis() - 30*24*3600*1000L;
        QueryBuilder eidQuery = QueryBuilders.termQuery("eid.keyword", "10000006");
        QueryBuilder tsQuery = QueryBuilders.rangeQuery("ts").gte(filterTime);
        QueryBuilder upsQuery = QueryBuilders.boolQuery()
                                             .filter(disLikeQuery)
                                             .filter(eidQuery)
                                             .filter(tsQuery);
        SortOrder upsOrder  = SortOrder.DESC;
        String[] fl = new String[] {  "itemId", "ts"};
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.sort("ts", upsOrder);
        sourceBuilder.query(upsQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(recallSize);
        // Only itemId and ts come back in each hit's source; ts is the sort field, and only itemId
        // is read below.
        sourceBuilder.fetchSource(fl, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{ "ups" });
        searchRequest.source(sourceBuilder);
        List<Map<String, Object>> userDislikeItem = EsTool.search(taichiContext, searchRequest);
        List<String> userDislike = new ArrayList<>();
        // With no hits nothing is written, so readers get the empty list from getUserDisLikeItems.
        if (CollectionUtils.isEmpty(userDislikeItem)) return;
        for (Map<String, Object> map : userDislikeItem) {
            // A hit without itemId adds null to the list.
            String itemId = MapUtils.getString(map, "itemId");
            userDislike.add(itemId);
        }
        taichiContext.putOperatorParam(USER_DISLIKE_KEY, userDislike);
    }
    /**
     * Returns a new empty list when the key was never set; the unchecked cast relies on execute
     * having stored a List<String>.
     */
    public static List<String> getUserDisLikeItems (TaichiContext context){
        List<String> optional = (List<String>) context.getOperatorParamOptional(USER_DISLIKE_KEY);
        if (optional == null) {
            return new ArrayList<>(0);
        }
        return optional;
    }
}
