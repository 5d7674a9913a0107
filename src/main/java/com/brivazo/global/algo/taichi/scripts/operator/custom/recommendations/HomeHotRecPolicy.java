/*
 * Recalls popular items for the home feed from the item_search index. It gathers ids already
 * recommended to the user and ids they disliked, builds a query for items with a positive cFav
 * value, and sorts the hits by cFav in descending order. The hits get an acmPm tag of "201" and a
 * price tag before they are stored in the context under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.ExistsQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class HomeHotRecPolicy extends CommonOperatorSync {

    /**
     * Context key under which the tagged hit list is stored.
     */
    public String output;

    public HomeHotRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);

        // History and disliked ids are combined into one list and handed to
        // EsItemSearchTool.allQuery together with the cFav query; the query it returns is the one
        // actually sent.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        String[] fl = new String[]{"tradeItemId", "source", "cid", "discountPrice", "logisticsArea", "algo_update_product","clip_imageFeatures"};
        ExistsQueryBuilder favExistQuery = QueryBuilders.existsQuery("cFav");
        RangeQueryBuilder favRangeQuery = QueryBuilders.rangeQuery("cFav").gt(0);
        // The exists clause plus the gt(0) range filter drop items with no cFav field or a cFav of
        // zero or less, so every hit can be ranked by cFav.
        BoolQueryBuilder query = QueryBuilders.boolQuery().must(favExistQuery).filter(favRangeQuery);

        query = EsItemSearchTool.allQuery(query, allFilterData);

        // Fetches twice the requested row count, so rows = 20 asks for hits 0 to 39 ranked by
        // cFav, returning only the listed fields.
        SearchSourceBuilder sourceBuilder =  new SearchSourceBuilder().sort("cFav", SortOrder.DESC)
                .query(query)
                .from(0)
                .size(taichiParam.getRows() * 2)
                .fetchSource(fl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);


        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // add acmPm tag
        AcmTool.addAcmPmTag(finalResult, "201");
        // add price tag
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
