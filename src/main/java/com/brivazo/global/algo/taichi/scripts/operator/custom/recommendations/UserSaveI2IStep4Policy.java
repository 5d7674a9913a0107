/*
 * Recalls items similar to the fourth saved item and stores them under the configured output key.
 * The "userSaveItem" context param supplies the ids, and index 3 is looked up for the title and
 * algo_update_product that seed a similarity query. Candidates in the history ids, the disliked
 * ids or with status 2 are excluded. Hits from item_search are tagged and stored, with an empty
 * list on any missing input.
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

public class UserSaveI2IStep4Policy extends CommonOperatorSync {

    /**
     * Hit limit for the recall search; the constructor always sets it.
     */
    public int size = 10;
    /**
     * Context key for the result list, also written as empty on early exit.
     */
    public String output;

    public UserSaveI2IStep4Policy(String output, int size) {
        this.output = output;
        this.size = size;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        // Expects string ids in saved order; the cast is unchecked.
        List<String> savedItemIds = (List<String>) taichiContext.getOperatorParam("userSaveItem");

        // Needs at least four ids because index 3 is read; e.g. three ids end here with an empty
        // output.
        if (savedItemIds == null || savedItemIds.size() < 4) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // e.g. ["a","b","c","d","e"] seeds this step with "d".
        String mainItem = savedItemIds.get(3);
        String[] fl = new String[]{
                "tradeItemId",
                "title",
                "algo_update_product"
        };

        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(
                taichiContext,
                new ArrayList<>(Arrays.asList(mainItem)),
                fl, null);

        List<Map<String, Object>> savedItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
        // No detail hit means no seed, so no recall search runs.
        if (CollectionUtils.isEmpty(savedItemIdInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);

        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        // Drops candidates whose tradeItemId appears in the history or dislike ids.
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", allFilterData);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        finalQuery.mustNot(excludeQueryV1).mustNot(excludeQueryV2);

        String[] finalFl = new String[]{
                "tradeItemId",
                "source",
                "cid",
                "discountPrice",
                "logisticsArea"
        };

        Map<String, Object> map = savedItemIdInfo.get(0);
        // A missing or non-numeric id falls back to 0, and the string fields fall back to the
        // empty string.
        Long tradeItemId = MapUtils.getLong(map, "tradeItemId", 0l);
        String title = MapUtils.getString(map, "title", "");
        // The title is cleaned before it goes into the similarity query.
        title = QueryReWriteTool.algoTitleCleaner(title);

        String product = MapUtils.getString(map, "algo_update_product", "");

        BoolQueryBuilder similarQuery = EsItemSearchTool.moreLikeRecallQuery(taichiContext, tradeItemId, title, product);

        finalQuery.must(similarQuery);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        // Caps results at size hits from offset 0.
        sourceBuilder.size(size);
        // Only these five fields are returned per hit.
        sourceBuilder.fetchSource(finalFl, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);

        // Tagging runs before the store, so the stored list includes the effect of both tag calls.
        AcmTool.addAcmPmTag(finalResult, "103");
        BizDataFormatTool.addPriceTag(finalResult);

        taichiContext.putOperatorParam(output, finalResult);
    }
}
