/*
 * Operator that merges a logged-in user's saved items with their event-store saves (event id
 * "10000004") into a deduplicated list of at most size item ids. It also builds a map from each
 * item id to the time it was taken at. The two searches feed a two-pointer merge that picks the
 * entry with the later time at each step, with ties going to the saved list. When either list runs
 * out, the rest is filled from whichever list still has entries, until size ids are collected. The
 * list and the map go to two context keys, and both are written empty when there is no uid.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.EsUpsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;

/**
 * The Class GetFollowItem.
 */
public class GetFollowItem extends CommonOperatorSync {

    /**
     * The size.
     */
    public Integer size;

    /**
     * The item ids.
     */
    public String itemIds;

    /**
     * The item save times.
     */
    public String itemSaveTimes;

    /**
     * Instantiates a new gets the follow item.
     *
     * @param size the size
     * @param itemIds the item ids
     * @param itemSaveTimes the item save times
     */
    public GetFollowItem(Integer size, String itemIds, String itemSaveTimes) {
        this.itemIds = itemIds;
        this.itemSaveTimes = itemSaveTimes;
        // itemIds and itemSaveTimes are context key names; size caps both searches and the number
        // of distinct ids collected.
        this.size = size;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean hasUid = taichiParam.hasUid();

        // Both keys receive empty values so they are present even when no search runs.
        if (!hasUid) {
            taichiContext.putOperatorParamWithEmptyList(itemIds);
            taichiContext.putOperatorParamWithEmptyMap(itemSaveTimes);
            return;
        }

        SearchRequest userSaveQuery = EsUpsTool.userSaveQuery(taichiContext, size);
        List<Map<String,Object>> savedItemsInfo = EsTool.search(taichiContext, userSaveQuery);

        List<String> eid = new ArrayList<>(Arrays.asList("10000004"));

        SearchRequest userInsideSaveQuery =EsUpsTool.upsQuery(taichiContext, eid, size);
        // If the two result lists are each ordered from newest to oldest, the merge below produces
        // one list in that order.
        List<Map<String, Object>> insideSavedItemsInfo = EsTool.search(taichiContext, userInsideSaveQuery);

        List<String> itemIds = new ArrayList<>();
        // itemSets gives constant-time duplicate checks, so an item found in both sources keeps
        // only its first-picked entry and time.
        Set<String> itemSets = new HashSet<>();
        Map<String, Long> itemSaveTimes = new HashMap<>();

        // i, j分别表示收藏列表和站内收藏列表的指针
        int i = 0;
        int j = 0;
        // Unlike the behavior merge, totlaSize counts only ids that were actually added, so blank
        // and repeated ids do not use up the size budget.
        int totlaSize = 0;
        while (i < savedItemsInfo.size() && j < insideSavedItemsInfo.size() && totlaSize < size)
        {
            Map<String, Object> map = savedItemsInfo.get(i);
            Map<String, Object> insideMap = insideSavedItemsInfo.get(j);
            // Event ts values above 10000000000 are divided by 1000 and smaller ones are kept as
            // is, before comparing with created. For example, ts 1700000000123 becomes 1700000000,
            // while ts 1700000000 stays unchanged.
            if  (MapUtils.getLong(map, "created", 0L) >= (MapUtils.getLong(insideMap, "ts", 0L) > 10000000000L ? MapUtils.getLong(insideMap, "ts", 0L)/1000: MapUtils.getLong(insideMap, "ts", 0L)))
            {
                String itemId = MapUtils.getString(map, "weshopItemId", "");
                if (StringUtils.isNotBlank(itemId) && !itemSets.contains(itemId))
                {
                    itemSets.add(itemId);
                    itemIds.add(itemId);
                    itemSaveTimes.put(itemId, MapUtils.getLong(map, "created", 0L));
                    totlaSize = totlaSize + 1;
                }
                // The pointer advances whether or not the id was added, so skipped entries are
                // consumed and the loop always progresses.
                i = i + 1;
            }
            else
            {
                String itemId = MapUtils.getString(insideMap, "itemId", "");
                // The stored time uses the same scaling as the comparison, so map values from both
                // sources share one scale.
                Long time = MapUtils.getLong(insideMap, "ts", 0L) > 10000000000L ? MapUtils.getLong(insideMap, "ts", 0L)/1000: MapUtils.getLong(insideMap, "ts", 0L);
                if (StringUtils.isNotBlank(itemId) && !itemSets.contains(itemId))
                {
                    itemSets.add(itemId);
                    itemIds.add(itemId);
                    itemSaveTimes.put(itemId, time);
                    totlaSize = totlaSize + 1;
                }
                j = j + 1;
            }
        }


        // 如果totlaSize 无法继续填满Size了，则直接往下补齐
        if (totlaSize < size)
        {
            // The saved-list tail is drained before the event-store tail; at most one of them
            // still has entries left after the merge. Example with size 3: saved created 300 and
            // 100 against one event ts of 200000, scaled to 200, gives A(300), then B(200), then
            // C(100) from this tail.
            while (i < savedItemsInfo.size() && totlaSize < size)
            {
                Map<String, Object> map = savedItemsInfo.get(i);
                String itemId = MapUtils.getString(map, "weshopItemId", "");
                if (StringUtils.isNotBlank(itemId) && !itemSets.contains(itemId))
                {
                    itemSets.add(itemId);
                    itemIds.add(itemId);
                    itemSaveTimes.put(itemId, MapUtils.getLong(map, "created", 0L));
                    totlaSize = totlaSize + 1;
                }
                i = i + 1;
            }
            // This tail is bounded by size like the merge loop, and the same dedup check keeps the
            // ids in the list unique.
            while (j < insideSavedItemsInfo.size() && totlaSize < size)
            {
                Map<String, Object> insideMap = insideSavedItemsInfo.get(j);
                String itemId = MapUtils.getString(insideMap, "itemId", "");
                Long time = MapUtils.getLong(insideMap, "ts", 0L) > 10000000000L ? MapUtils.getLong(insideMap, "ts", 0L)/1000: MapUtils.getLong(insideMap, "ts", 0L);
                if (StringUtils.isNotBlank(itemId) && !itemSets.contains(itemId))
                {
                    itemSets.add(itemId);
                    itemIds.add(itemId);
                    itemSaveTimes.put(itemId, time);
                    totlaSize = totlaSize + 1;
                }
                j = j + 1;
            }
        }
        // this. is needed because the local list and map shadow the fields that hold the key
        // names.
        taichiContext.putOperatorParam(this.itemIds, itemIds);
        taichiContext.putOperatorParam(this.itemSaveTimes, itemSaveTimes);
    }
}
