/*
 * Recall operator that pulls a fixed set of item ids, taken from
 * QueryReWriteTool.specialCateItem(), out of the "item_search" index. Items in the user's history
 * or dislike list, or with status 2, are excluded even when they appear in that id set, because
 * the mustNot clauses apply to every hit. Up to five times the requested rows are fetched with
 * four source fields. Each hit is tagged with AcmTool code "301" plus a price tag, and the list is
 * stored under output.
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

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSpecialCateTopItemPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchSpecialCateTopItemPolicy.class);

    /**
     * Context key for the result list; this operator reads no input key.
     */
    public String output;

    public SearchSpecialCateTopItemPolicy(String output) {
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
        List<String> idList = QueryReWriteTool.specialCateItem();
        // Both the required and the excluded clause use tradeItemId terms, so a hit must be in
        // idList and absent from allFilterData.
        QueryBuilder cateQuery = QueryBuilders.termsQuery("tradeItemId", idList);

        finalQuery.mustNot(excludeQueryV1)
                .mustNot(excludeQueryV2)
                .must(cateQuery);

        // Only these four fields are returned in each hit's source.
        String[] finalFl = new String[]{
                "tradeItemId",
                "source",
                "cid",
                "discountPrice"};

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // Size is rows times five, e.g. 8 rows ask for 40 hits starting at offset 0.
        sourceBuilder.size(rowsParam*5);
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "301");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
