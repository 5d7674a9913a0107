/*
 * Finds replacement candidates for a given item. It searches the item index by the request's
 * title. When a tradeItemId is also given, it fetches that item's image embedding and reorders the
 * title matches by similarity to it. The two searches run independently, but only title matches
 * reach the output; the id lookup serves only as the ranking reference. Embedding vectors are
 * stripped before the list gets the "150" tag and is stored under the output name.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchReplaceItemPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchReplaceItemPolicy.class);

    public String output;

    public SearchReplaceItemPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Both request values are lower-cased and default to empty, so a missing key skips the
        // matching search below.
        String title = "";
        if (taichiParam.getParams().containsKey("title")) {
            title = ((String) taichiParam.getParams().get("title")).toLowerCase();
        }
        String tradeItemId = "";
        if (taichiParam.getParams().containsKey("tradeItemId")) {
            tradeItemId = ((String) taichiParam.getParams().get("tradeItemId")).toLowerCase();
        }
        List<Map<String, Object>> recTitleItems = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> recIdItems = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> finalResult = new ArrayList<Map<String, Object>>();

        if (StringUtils.isNotBlank(title)) {

            BoolQueryBuilder finalTitleQuery = QueryBuilders.boolQuery();
            // The title goes in as plain text to a match query, so reserved characters in a title
            // are treated as ordinary text.
            QueryBuilder queryStringTitle = QueryBuilders.matchQuery("origin_title", title);
            // Items with status 2, itemMarks 1 or siteMarks 3 are left out of the title matches.
            QueryBuilder excludeQuery =  QueryBuilders.matchQuery("status", 2);
            QueryBuilder excludeMarks =  QueryBuilders.matchQuery("itemMarks", 1);
            QueryBuilder excludeSiteMarks =  QueryBuilders.matchQuery("siteMarks", 3);

            finalTitleQuery.must(queryStringTitle).mustNot(excludeQuery).mustNot(excludeMarks).mustNot(excludeSiteMarks);

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(finalTitleQuery);
            sourceBuilder.from(0);
            // At most 20 title matches are fetched, each with only the id, embedding and title
            // fields.
            sourceBuilder.size(20);
            sourceBuilder.fetchSource(new String[] {"tradeItemId", "clip_imageFeatures", "title"}, null);
            SearchRequest searchRequest = new SearchRequest(new String[] { "item_search" });
            searchRequest.source(sourceBuilder);

            recTitleItems = EsTool.search(taichiContext, searchRequest);
        }

        if (StringUtils.isNotBlank(tradeItemId)) {
            BoolQueryBuilder finalIdQuery = QueryBuilders.boolQuery();
            finalIdQuery.must(QueryBuilders.termQuery("tradeItemId", tradeItemId));

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(finalIdQuery);
            sourceBuilder.from(0);
            // One hit is enough, since the id lookup only supplies the reference embedding.
            sourceBuilder.size(1);
            sourceBuilder.fetchSource(new String[] {"tradeItemId", "clip_imageFeatures", "title"}, null);
            SearchRequest searchRequest = new SearchRequest(new String[] { "item_search" });
            searchRequest.source(sourceBuilder);

            recIdItems = EsTool.search(taichiContext, searchRequest);
        }

        // When the title search returned nothing, the output is empty even if the id lookup
        // succeeded.
        if (!recTitleItems.isEmpty()) {
            List<Double> img_item_emb_query = new ArrayList<>();
            // If the id lookup found nothing, the query vector stays empty and the title matches
            // keep their search order.
            if (!recIdItems.isEmpty()) {
                for(Map<String, Object> tmp : recIdItems) {
                    img_item_emb_query = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
                }
            }
            if(!img_item_emb_query.isEmpty()) {
                // Rank title matches by dot product of their image embedding with the given item's
                for(Map<String, Object> tmp : recTitleItems) {
                    List<Double> img_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
                    // Items with a missing vector or one of a different length score 0.0, so every
                    // item has a score for the sort below. For example, [1,2] against [3,4] gives
                    // 1*3 + 2*4 = 11.
                    if (!img_item_emb.isEmpty() && img_item_emb.size() == img_item_emb_query.size()) {
                        double resScore = 0.0;
                        for(int i = 0; i < img_item_emb.size(); i++) {
                            resScore += img_item_emb.get(i) * img_item_emb_query.get(i);
                        }
                        tmp.put("embScore", resScore);
                    } else {
                        tmp.put("embScore", 0.0);
                    }
                }
                // The sort is descending by embScore, so the closest image comes first. List.sort
                // is stable, so tied items keep their search order.
                recTitleItems.sort(Comparator.comparing((Map<String, Object> h) -> (Double)h.get("embScore")).reversed());

            }
            finalResult.addAll(recTitleItems);
        }


        // Embeddings are only needed for scoring and are removed before output.
        for(Map<String, Object> item : finalResult) {
            item.remove("clip_imageFeatures");
        }

        AcmTool.addAcmPmTag(finalResult, "150");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
