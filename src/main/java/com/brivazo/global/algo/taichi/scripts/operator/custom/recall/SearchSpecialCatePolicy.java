/*
 * Recall operator that queries the "item_search" index for one category given by input. It leaves
 * out items from the user's history or dislike list and items whose status is 2. When mark is "1",
 * the hits must also carry siteMarks 1. It asks for five times the requested rows and keeps only
 * four source fields. Each hit gets AcmTool code "300" and a price tag, and the list is stored
 * under output.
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

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSpecialCatePolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchSpecialCatePolicy.class);

    public String input;
    /**
     * Only the exact string "1" adds the siteMarks clause; mark must be non-null because equals is
     * called on it.
     */
    public String mark;
    public String output;

    public SearchSpecialCatePolicy(String input, String mark, String output) {
        this.input = input;
        this.mark = mark;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // History and disliked ids are merged into one exclusion list for the mustNot terms clause
        // below.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        Integer rowsParam = taichiContext.getTaichiParam().getRows();

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        // A match query, so input is analyzed against fCids rather than compared as one exact
        // term.
        QueryBuilder cateQuery = QueryBuilders.matchQuery("fCids", input);

        finalQuery.mustNot(excludeQueryV1)
                .mustNot(excludeQueryV2)
                .must(cateQuery);

        // top sku策略
        if (mark.equals("1")) {
            QueryBuilder topQuery = QueryBuilders.termQuery("siteMarks", 1);
            finalQuery.must(topQuery);
        }

        String[] finalFl = new String[]{
                "tradeItemId",
                "source",
                "cid",
                "discountPrice"};

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // Fetches five candidates per requested row, e.g. 10 rows give size 50 from offset 0.
        sourceBuilder.size(rowsParam*5);
        sourceBuilder.fetchSource(finalFl, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "300");
        // Price tags are added after the ACM tag, on the same result maps that are then stored
        // under output.
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
