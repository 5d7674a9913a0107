/*
 * Enriches item rows for debugging. It collects each row's tradeItemId, fetches image, brand and
 * algo_update_product for those ids through EsItemSearchTool and EsTool, and merges each raw row
 * back onto its detail hit. The list returned is built from the search hits, so its order and
 * membership follow the search results rather than the input.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsCompleteTool {
    private static final Logger log = LoggerFactory.getLogger(EsCompleteTool.class);

    public static List<Map<String, Object>> itemComplete4Debug(TaichiContext taichiContext, List<Map<String, Object>> rawDatas) {
        // Returns the input unchanged when it is empty or when the first row has no tradeItemId.
        // Only the first row is checked.
        if (CollectionUtils.isEmpty(rawDatas)
            || !rawDatas.get(0).containsKey("tradeItemId")) {
            return rawDatas;
        }
        List<String> tradeItemIds = new ArrayList<>();
        Map<Long, Map<String, Object>> tradeItemInfo = new HashMap<>();
        for (Map<String, Object> data : rawDatas) {
            // tradeItemId must be stored as a Long. When ids repeat, the later row replaces the
            // earlier one in tradeItemInfo.
            Long tradeItemId = (Long) data.get("tradeItemId");
            tradeItemIds.add(tradeItemId + "");
            tradeItemInfo.put(tradeItemId, data);
        }
        List<String> flList = new ArrayList<>();
        flList.add("tradeItemId");
        flList.add("image");
        flList.add("brand");
        flList.add("algo_update_product");
        String[] fl = flList.toArray(new String[flList.size()]);
        SearchRequest itemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, tradeItemIds, fl, null);
        List<Map<String, Object>> itemsDetailInfo = EsTool.search(taichiContext, itemDetailQuery);
        for (Map<String, Object> newItemInfo : itemsDetailInfo) {
            Long tradeItemId = (Long) newItemInfo.get("tradeItemId");
            String image = (String) newItemInfo.get("image");
            // The raw image value is removed and replaced by _tc_image, which is formatted through
            // CDNTool.
            newItemInfo.remove("image");
            newItemInfo.put("itemId", TradeItemIdConvertor.idToUrl(tradeItemId));
            newItemInfo.put("_tc_image", CDNTool.formatCdn(image, true));
            // putAll copies every raw field over the detail fields, so raw values win on shared
            // keys. tradeItemId is then rewritten as a String.
            newItemInfo.putAll(tradeItemInfo.get(tradeItemId));
            newItemInfo.put("tradeItemId", tradeItemId + "");
        }
        return itemsDetailInfo;
    }

}
