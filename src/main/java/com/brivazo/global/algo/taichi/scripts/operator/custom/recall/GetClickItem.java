/*
 * Operator that, for a logged-in user, searches the event store through EsUpsTool.upsQuery for the
 * single event id "10000001", capped at size. It turns the hits into a list of item ids with
 * BizDataFormatTool.userClickItems and a map of item id to time with
 * BizDataFormatTool.userClickItemTime. The list and the map are written under two separate context
 * keys. When there is no uid, or no hits, an empty list and an empty map are written instead, so
 * both keys are always filled.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.EsUpsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.search.SearchRequest;

/**
 * The Class GetClickItem.
 */
public class GetClickItem extends CommonOperatorSync {

    /**
     * The item ids.
     */
    public String itemIds;

    /**
     * The item click times.
     */
    public String itemClickTimes;

    /**
     * The size.
     */
    public Integer size;

    /**
     * Instantiates a new gets the click item.
     *
     * @param size the size
     * @param itemIds the item ids
     * @param itemClickTimes the item click times
     */
    public GetClickItem(Integer size, String itemIds, String itemClickTimes) {
        this.itemIds = itemIds;
        this.itemClickTimes = itemClickTimes;
        // itemIds and itemClickTimes hold context key names, not data; size caps the search.
        this.size = size;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean hasUid = taichiParam.hasUid();

        // Both keys get empty values so that each key is present on this early-exit path.
        if (!hasUid) {
            taichiContext.putOperatorParamWithEmptyList(itemIds);
            taichiContext.putOperatorParamWithEmptyMap(itemClickTimes);
            return;
        }

        List<String> eid = new ArrayList<>(Arrays.asList("10000001"));

        SearchRequest userClickQuery =EsUpsTool.upsQuery(taichiContext, eid, size);
        List<Map<String, Object>> clickedItemsInfo = EsTool.search(taichiContext, userClickQuery);


        // Empty hits take the same empty-value path as a missing uid; a null result also counts as
        // empty here.
        if (CollectionUtils.isEmpty(clickedItemsInfo)) {
            taichiContext.putOperatorParamWithEmptyList(itemIds);
            taichiContext.putOperatorParamWithEmptyMap(itemClickTimes);
            return;
        }
        // The local itemIds and itemClickTimes shadow the fields from here on, so the puts below
        // must use this. to reach the key names.
        List<String> itemIds = BizDataFormatTool.userClickItems(clickedItemsInfo);
        Map<String, Long> itemClickTimes = BizDataFormatTool.userClickItemTime(clickedItemsInfo);

        // The list and the map are built from the same hits, so the ids in one match the keys of
        // the other.
        taichiContext.putOperatorParam(this.itemIds, itemIds);
        taichiContext.putOperatorParam(this.itemClickTimes, itemClickTimes);
    }
}
