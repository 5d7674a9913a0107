/*
 * Interleaves two recall lists read from the fixed context keys "randomRecall" and "newRecall".
 * After a de-duplication pass, up to ten rounds each append one new item and then up to four
 * random items. Two private helpers look up warehouse logistics areas in Elasticsearch and reorder
 * items by whether their source warehouse covers any of the user's areas. The ordering also
 * demotes items whose embedding score trails too far.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixBulletOperator extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(MixBulletOperator.class);

    public String output;

    public MixBulletOperator(String output){
        super();
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> randomRecall = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomRecall");
        List<Map<String, Object>> newRecall = (List<Map<String, Object>>) taichiContext.getOperatorParam("newRecall");

        Set<String> newResIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(randomRecall)) {
            // newResIds is still empty here, so this filter keeps every random item and only
            // copies it into a new list that can be modified.
            randomRecall = randomRecall.stream().filter(e -> !newResIds.contains(e.get("id"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateRankId(randomRecall));
        }
        if (CollectionUtils.isNotEmpty(newRecall)) {
            // Drops new items whose raw "id" value equals an id taken from the random list; the
            // random items are always kept.
            newRecall = newRecall.stream().filter(e -> !newResIds.contains(e.get("id"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateRankId(newRecall));
        }

        List<Map<String, Object>> finalResults = new ArrayList<>();
        int recallIndex = 0;
        // Example: with 3 new and 30 random items, rounds 1–3 add 1+4 each, rounds 4–7 add 4 each,
        // and round 8 adds the last 2, giving 33. At most 10 × 5 = 50 items are output.
        while(recallIndex < 10) {
            if (CollectionUtils.isNotEmpty(newRecall)) {
                finalResults.addAll(newRecall.subList(0, Math.min(1, newRecall.size())));
                // Clearing the subList removes the taken items, so each round continues where the
                // previous one stopped.
                newRecall.subList(0, Math.min(1, newRecall.size())).clear();
            }
            if (CollectionUtils.isNotEmpty(randomRecall)) {
                finalResults.addAll(randomRecall.subList(0, Math.min(4, randomRecall.size())));
                randomRecall.subList(0, Math.min(4, randomRecall.size())).clear();
            }
            recallIndex++;
        }
        taichiContext.putOperatorParam(output, finalResults);
    }

    /**
     * 从es获取仓库的logisticsArea字段
     * @param ids 待查询的id
     */
    private Map<Long, List<Long>> getWebsiteAreas(TaichiContext taichiContext, String[] ids){

        // An ids query against the "source_search" index, fetching only "logisticsArea" and "id".
        // The page size equals ids.length, so one page can hold every requested document.
        QueryBuilder websiteIdsQuery = QueryBuilders.idsQuery().addIds(ids);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(websiteIdsQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.length);
        sourceBuilder.fetchSource(new String[]{"logisticsArea", "id"}, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"source_search"});
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> areaResult = EsTool.search(taichiContext, searchRequest);
        Map<Long, List<Long>> website2Areas = new HashMap<>();
        for (Map<String, Object> map: areaResult) {
            // The id and each area value are read through toString and parsed to Long, so they may
            // arrive as numbers or numeric strings.
            Long webId = Long.valueOf(map.get("id").toString());
            List<Integer> areas = (List<Integer>)map.get("logisticsArea");
            // Warehouses with an empty area list get no map entry, so layerAreaSort puts their
            // items in the second tier.
            if (areas.size() > 0) {
                List<Long> areasLong = new ArrayList<>();
                areas.stream().forEach(elem-> areasLong.add(Long.valueOf(elem.toString())));
                website2Areas.put(webId, areasLong);
            }
        }
        return website2Areas;
    }

    /**
     * 分层地域排序
     * @param userAreas 用户所在的地域列表
     * @param items 品记录列表，每个记录含有source和id等字段
     * @param web2Areas 仓库id--地域列表
     */
    private List<Map<String, Object>> layerAreaSort(List<Long> userAreas, List<Map<String, Object>> items,
                                                    Map<Long, List<Long>> web2Areas) {
        // Puts an item in the first tier when the warehouse named by its "source" has an area
        // matching any of userAreas. A missing source (read as -1), an unknown warehouse or no
        // match sends it to the second tier. Both tiers keep input order.
        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();

        for (Map<String, Object> map : items) {
            long webid = MapUtils.getLong(map, "source", -1L);
            if (web2Areas.containsKey(webid)) {
                List<Long> candidateAreas = web2Areas.get(webid);
                boolean flag = false;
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

        List<Map<String, Object>> topRes = new ArrayList<>();
        // 第一列的分数比第二列首个低超过0.1时，降到第二列末尾，其余优先曝光
        double score = 0;
        if (sortedItemsSecond.size() > 0) {
            // Reads embScore through toString, so a number or a numeric string both parse; a
            // missing score becomes 0.
            score = Double.parseDouble(MapUtils.getObject(sortedItemsSecond.get(0), "embScore", 0.0).toString());
        }
        for(Map<String, Object> tmp: sortedItemsFirst) {
            double new_score = Double.parseDouble(MapUtils.getObject(tmp, "embScore", 0.0).toString());
            // A first-tier item is demoted only when both scores are positive and it trails the
            // second tier's head by more than 0.1. For example, with a head of 0.8, an item at
            // 0.75 stays and an item at 0.6 moves.
            if(score > 0 && new_score > 0 && score - new_score > 0.1) {
                // Demoted items go after the whole second tier, keeping their order relative to
                // each other.
                sortedItemsSecond.add(tmp);
            } else {
                topRes.add(tmp);
            }
        }
        topRes.addAll(sortedItemsSecond);

        return topRes;
    }

}
