/*
 * Recalls up to size items similar to the second item in the user's click list and stores them in
 * the context under the output key. execute reads the click ids from the context and looks up that
 * one item's id, title and product in the search store. It then builds a bool query that must
 * match a similarity query built from those values and must not match the user's history items,
 * disliked items or status 2. The hits are tagged and price-formatted before being written back.
 * Each early return writes an empty list to the same key instead, so the key is set on every
 * normal return.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class UserClickI2IStep2Policy extends CommonOperatorSync {
    /**
     * Context key that receives the result list, on both the empty path and the normal path.
     */
    public String output;
    /**
     * Page size of the final search; the only constructor overwrites this initializer, so the
     * value passed in is what counts.
     */
    public int    size = 10;

    public UserClickI2IStep2Policy(String output, int size) {
        this.output = output;
        this.size = size;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> clickItemIds = (List<String>) taichiContext.getOperatorParam("userClickItem");
        // Index 1 is the second click, so fewer than two ids means there is no such item; e.g. a
        // list holding one id writes an empty list and stops here.
        if (clickItemIds.size() < 2) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        String mainItem = clickItemIds.get(1);
        String[] fl = {"tradeItemId", "title", "algo_update_product"};
        // Fetches only the three fields the similarity query needs, for a one-element mutable list
        // holding the chosen id.
        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, new ArrayList<>(Arrays.asList(mainItem)), fl, null);
        List<Map<String, Object>> clickItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
        // An id not found in the index yields no hits, so the step ends with an empty list rather
        // than searching without an anchor item.
        if (CollectionUtils.isEmpty(clickItemIdInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // exclude already recommended and disliked items, and items with status 2
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        List<String> allFilterData = CollectionTool.combine(historyRecData,userDislikeItems);
        // Both lists feed one terms filter on tradeItemId, so an id in either list is dropped.
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId",allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status",2);

        finalQuery.mustNot(excludeQueryV1).mustNot(excludeQueryV2);
        String[] finalFl = {"tradeItemId", "source", "cid", "discountPrice", "logisticsArea"};
        // Only the first hit of the lookup is used as the anchor item.
        Map<String, Object> map = clickItemIdInfo.get(0);
        // A missing or non-numeric id falls back to 0L, and a missing title or product falls back
        // to an empty string.
        Long tradeItemId = MapUtils.getLong(map, "tradeItemId", 0L);
        String title = MapUtils.getString(map, "title", "");
        title = QueryReWriteTool.algoTitleCleaner(title);
        String product = MapUtils.getString(map, "algo_update_product", "");
        BoolQueryBuilder similarQuery = EsItemSearchTool.moreLikeRecallQuery(taichiContext,tradeItemId, title, product);
        // As a must clause the similarity query both restricts and scores the hits, while the
        // mustNot clauses only remove items.
        finalQuery.must(similarQuery);

        //output
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // First page only: at most size hits, ordered by the similarity score.
        sourceBuilder.size(size);
        // Each hit carries only these five source fields; nothing is excluded explicitly.
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // Both helpers are called for their effect on finalResult, and that same list reference is
        // stored afterwards.
        AcmTool.addAcmPmTag(finalResult, "103");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
