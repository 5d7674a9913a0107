/*
 * Recall operator that fetches items from the "item_search" index whose source value is in one of
 * two fixed lists from QueryReWriteTool, chosen by input "v1" or "v2". As in the other
 * special-category policies, items from the user's history or dislike list and items with status 2
 * are excluded. It requests five times the rows and returns four source fields. Each hit is tagged
 * with AcmTool code "302" and a price tag, and the list is stored under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSpecialCateTopSitePolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchSpecialCateTopSitePolicy.class);

    /**
     * Selects the source list: "v1" or "v2"; any other value leaves the list empty. It must be
     * non-null since equals is called on it.
     */
    public String input;
    public String output;

    public SearchSpecialCateTopSitePolicy(String input, String output) {
        this.input = input;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        Integer rowsParam = taichiContext.getTaichiParam().getRows();

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        // Starts empty so an unrecognised input still gives the terms query a non-null list.
        List<String> idList = new ArrayList<>();
        if (input.equals("v1")) {
            idList = QueryReWriteTool.specialCateSourceV1();
        } else if (input.equals("v2")) {
            idList = QueryReWriteTool.specialCateSourceV2();
        }
        // Here the required terms clause is on the source field, not on tradeItemId as in
        // SearchSpecialCateTopItemPolicy.
        QueryBuilder cateQuery = QueryBuilders.termsQuery("source", idList);

        finalQuery.mustNot(excludeQueryV1)
                .mustNot(excludeQueryV2)
                .must(cateQuery);

        String[] finalFl = new String[]{
                "tradeItemId",
                "source",
                "cid",
                "discountPrice"};

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // Rows times five, e.g. 12 rows request 60 hits.
        sourceBuilder.size(rowsParam*5);
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The ACM code is applied to every hit before the price tags are added and before the list
        // is published to output.
        AcmTool.addAcmPmTag(finalResult, "302");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
