/*
 * Merges the exact and broad similar-item recall lists, keeps items with a high embedding score,
 * and pads with low-score items up to one page. It then reorders the page through
 * EsTool.layerItemAreaSort using the user's location, strips internal fields and stores the list
 * under the output key. Deduplication by tradeItemId lets an exact-recall item take precedence
 * over the same item from the broad list. The private helpers fetch website logistics areas from
 * Elasticsearch and split items by whether their source website serves any of the user's areas.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class MixSimilarRecOperator extends CommonOperatorSync {
    public String output;

    public MixSimilarRecOperator(String output) {
        this.output = output;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> similarExactRecall = taichiContext.getOperatorParam("similarExactRecall");
        List<Map<String, Object>> similarAllRecall = taichiContext.getOperatorParam("similarAllRecall");
        List<Map<String, Object>> results =  new ArrayList<>();
        // Each kept list adds its ids here in turn, so a broad-recall item already present from
        // exact recall is filtered out.
        Set<String> newResIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(similarExactRecall)){
            similarExactRecall = similarExactRecall.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(similarExactRecall));
            results.addAll(similarExactRecall);
        }
        if (CollectionUtils.isNotEmpty(similarAllRecall)){
            similarAllRecall = similarAllRecall.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(similarAllRecall));
            results.addAll(similarAllRecall);
        }
        List<Map<String, Object>> finalResults = new ArrayList<>();
        List<Map<String, Object>> finalResults_low = new ArrayList<>();
        for (Map<String, Object> item : results) {
            // A missing embScore defaults to 0, which puts the item in the low bucket.
            Double score = MapUtils.getDouble(item, "embScore", 0D);
            // The threshold is inclusive, so a score of exactly 0.3 counts as low.
            if (score <= 0.3) {
                finalResults_low.add(item);
                continue;
            }
            finalResults.add(item);
        }
        // 高分结果不足一页时用低分结果补齐
        int size = taichiContext.getTaichiParam().getRows();
        // This step only pads and never trims: if the high-score items already reach rows, all of
        // them are kept and no low item is used. Example: rows 20 with 14 high and 10 low items
        // gives a gap of 6, so the first 6 low items are appended for 20 in total.
        if (finalResults.size() < size) {
            int gap = size - finalResults.size();
            for (Map<String, Object> item : finalResults_low) {
                if (gap <=0){ break;}

                gap--;
                finalResults.add(item);
            }
        }

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        List<Long> userLoc = taichiParam.getUserLoc();
        finalResults = EsTool.layerItemAreaSort(userLoc,finalResults);
        //移除不需要返回的字段
        for (Map<String,Object> item:finalResults) {
            // The removal happens after layerItemAreaSort, so these fields are still present while
            // that sort runs.
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
            item.remove("logisticsArea");

        }
        taichiContext.putOperatorParam(output, finalResults);
    }
    /**
     * Looks up websites by document id in the source_search index and fetches only id and
     * logisticsArea. The page size equals the id count, so every matching id fits in one response.
     * Returns a map from website id to its areas converted to Long, and websites with an empty
     * area list get no entry.
     */
    private Map<Long, List<Long>> getWebsiteAreas(TaichiContext taichiContext, String[] websiteIds) {
        QueryBuilder websiteIdsQuery = QueryBuilders.idsQuery().addIds(websiteIds);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(websiteIdsQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(websiteIds.length);
        sourceBuilder.fetchSource(new String[]{"logisticsArea", "id"}, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"source_search"});
        searchRequest.source(sourceBuilder);
        List<Map<String, Object>> areaResult = EsTool.search(taichiContext, searchRequest);
        Map<Long, List<Long>> website2Areas = new HashMap<>();
        for (Map<String,Object> map:areaResult){
            Long webId = Long.valueOf( map.get("id").toString());
            List<Integer> areas = (List<Integer>) map.get("logisticsArea");
            if (areas.size()>0){
                List<Long> areasLong = new ArrayList<>();
                // Each area value is converted through its string form, so the conversion does not
                // depend on the runtime numeric type of the element.
                areas.stream().forEach(elem->areasLong.add(Long.valueOf(elem.toString())));
                website2Areas.put(webId, areasLong);
            }
        }
        return website2Areas;
    }


    /**
     * Splits items into those whose "source" website serves at least one of userAreas, followed by
     * all the others, and keeps the original order within each group. An item without a source
     * reads as -1 and, like any website missing from web2Areas, goes to the second group. Example:
     * items A (source 1), B (source 2) and C (no source), with web2Areas {1:[5], 2:[7]} and
     * userAreas [7], give B, A, C.
     */
    private List<Map<String, Object>> layerAreaSort(List<Long> userAreas, List<Map<String, Object>> items, Map<Long, List<Long>> web2Areas) {
        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();
        for (Map<String, Object> map : items) {
            long webid = MapUtils.getLong(map, "source", -1L);
            if (web2Areas.containsKey(webid)) {
                List<Long> candidateAreas = web2Areas.get(webid);
                boolean flag = false;
                // The loop stops at the first matching user area, so an item is added to the first
                // group at most once.
                for (Long userArea : userAreas) {
                    if (candidateAreas.contains(userArea)) {
                        sortedItemsFirst.add(map);
                        flag = true;
                        break;
                    }
                }
                if (!flag) {
                    sortedItemsSecond.add(map);
                }
            } else {
                sortedItemsSecond.add(map);
            }
        }
        sortedItemsFirst.addAll(sortedItemsSecond);
        return sortedItemsFirst;
    }


}
