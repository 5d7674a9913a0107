/*
 * Recalls items similar to any item the user saved and stores them in the context under the output
 * key. execute looks up every saved id in the search store and turns each hit into one similarity
 * clause. These clauses are combined as should clauses, beside the same history, dislike and
 * status 2 exclusions the click policies use. The page size grows with the number of hits found.
 * The result list goes through duplicate removal, tagging and price formatting, and an empty list
 * is written instead when there are no saved ids or none of them is found.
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

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class UserSaveI2IPolicy extends CommonOperatorSync {
    /**
     * Context key for the result list; the constructor is the only place it is set.
     */
    public String output;
    public int    size = 20;

    public UserSaveI2IPolicy(String output) {
        this.output = output;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> savedItemIds = (List<String>) taichiContext.getOperatorParam("userSaveItem");
        // A null or empty id list ends the step with an empty list, before any lookup is made.
        if (CollectionUtils.isEmpty(savedItemIds)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        String[] fl = {"tradeItemId", "cid", "title", "algo_update_product"};
        // All saved ids are looked up in a single request rather than one request per id.
        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, savedItemIds, fl, null);
        // An empty lookup means none of the saved ids exists in the index, which again ends the
        // step with an empty list.
        List<Map<String, Object>> savedItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
        if (CollectionUtils.isEmpty(savedItemIdInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // exclude already recommended and disliked items, and items with status 2
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        List<String> allFilterData = CollectionTool.combine(historyRecData,userDislikeItems);
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId",allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status",2);

        finalQuery.mustNot(excludeQueryV1).mustNot(excludeQueryV2);
        // Unlike the click policies, logisticsArea is not among the returned fields.
        String[] finalFl = {"tradeItemId", "source", "cid", "discountPrice"};
        // length counts the hits returned, not the ids requested, so an id missing from the index
        // adds no clause and does not raise the page size.
        int length = savedItemIdInfo.size();
        // match items similar to any of the saved items
        for (int i = 0; i < length; i++) {
            Map<String, Object> map = savedItemIdInfo.get(i);
            Long tradeItemId = MapUtils.getLong(map, "tradeItemId", 0L);
            String title = MapUtils.getString(map, "title", "");
            title = QueryReWriteTool.algoTitleCleaner(title);
            String product = MapUtils.getString(map, "algo_update_product", "");
            BoolQueryBuilder similarQuery = EsItemSearchTool.moreLikeRecallQuery(taichiContext,tradeItemId, title, product);
            // An item resembling several saved items matches several should clauses, and those
            // clause scores add up, which lifts it in the ranking.
            finalQuery.should(similarQuery);
        }
        // Requires at least one similarity clause to match, so the mustNot exclusions on their own
        // never select an item.
        finalQuery.minimumShouldMatch(1);
        //output
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // Twenty hits per anchor item, capped at 80: two anchors give 40, while five give 100,
        // which is cut to 80.
        sourceBuilder.size(Math.min(length * 20, 80));
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The list returned by removeDuplicatedItem, keyed on tradeItemId, replaces the raw hits
        // before tagging.
        finalResult = BizDataFormatTool.removeDuplicatedItem(finalResult, "tradeItemId");
        AcmTool.addAcmPmTag(finalResult, "103");
        // Both helpers are called for their effect on finalResult, and that same list reference is
        // stored afterwards.
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }

}
