/*
 * Recalls items similar to the first entry of the user's click list. The clicked item's id, title
 * and product are fetched from item_search, the title is cleaned, and
 * EsItemSearchTool.moreLikeRecallQuery builds the similarity clause. Already recommended items,
 * disliked items and items with status 2 are excluded. Hits get an acmPm tag of "103" and a price
 * tag and are stored under the output key; an empty list is stored instead when there is no click
 * or the clicked item is not found.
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

public class UserClickI2IStep1Policy extends CommonOperatorSync {

    /**
     * Number of hits requested; the constructor always overwrites this default of 10.
     */
    public int size = 10;

    public String output;

    public UserClickI2IStep1Policy(String output, int size) {
        this.output = output;
        this.size = size;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        // 获取主item信息
        List<String> clickItemIds = (List<String>) taichiContext.getOperatorParam("userClickItem");
        // A null or empty click list stores an empty list under output and returns, so downstream
        // readers of the key still find a value.
        if (CollectionUtils.isEmpty(clickItemIds)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // Only the first click id seeds the query; later ids are ignored.
        String mainItem = clickItemIds.get(0);
        String[] fl = new String[]{"tradeItemId", "title", "algo_update_product"};
        // Detail lookup for that single id, fetching just the three fields the similarity query
        // needs.
        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, new ArrayList<>(Arrays.asList(mainItem)), fl, null);
        List<Map<String, Object>> clickItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
        if (CollectionUtils.isEmpty(clickItemIdInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // 构造es Search，过滤历史推荐及不喜欢的商品
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);

        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        // Terms clause on the combined history and dislike ids; both this and the status 2 clause
        // are added as mustNot below.
        QueryBuilder excludeQueryV1 =  QueryBuilders.termsQuery("tradeItemId", allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);

        finalQuery.mustNot(excludeQueryV1).mustNot(excludeQueryV2);

        String[] finalFl = new String[]{"tradeItemId", "source", "cid", "discountPrice", "logisticsArea"};
        // Only the first detail hit is used.
        Map<String, Object> map = clickItemIdInfo.get(0);

        // Missing fields default to 0 for the id and to empty strings for title and product, and
        // these defaults are passed to moreLikeRecallQuery unchanged.
        Long tradeItemId = MapUtils.getLong(map, "tradeItemId", 0L);
        String title = MapUtils.getString(map, "title", "");
        title = QueryReWriteTool.algoTitleCleaner(title);
        String product = MapUtils.getString(map, "algo_update_product", "");

        BoolQueryBuilder similarQuery = EsItemSearchTool.moreLikeRecallQuery(taichiContext, tradeItemId, title, product);
                // The similarity clause is the only must clause, so each hit has to match it while
                // passing both exclusions.
                finalQuery.must(similarQuery);


        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // The hit count comes from the size field, not from the request's rows parameter.
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // add acmPm tag
        AcmTool.addAcmPmTag(finalResult, "103");
        // add price tag
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
