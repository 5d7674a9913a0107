/*
 * Assembles a special-category result list from five recall sources: top items, two top-site
 * lists, and the lists named yoyo and kendama. The lists are deduplicated by tradeItemId in that
 * order, so an earlier source keeps a shared item, and each list is then passed through
 * ScatterSource. The three top lists are concatenated as they are, and the yoyo and kendama lists
 * are woven in behind them four to one. sameImageDelete runs once on the whole result before it is
 * stored under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixSpecialCateOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixSpecialCateOperator.class);
    public String output;

    public MixSpecialCateOperator(String output) {
        this.output = output;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> topItemRecall = taichiContext.getOperatorParam("topItemRecall");
        List<Map<String, Object>> topSiteRecallV1 = taichiContext.getOperatorParam("topSiteRecallV1");
        List<Map<String, Object>> topSiteRecallV2 = taichiContext.getOperatorParam("topSiteRecallV2");
        List<Map<String, Object>> yoyoRecall = taichiContext.getOperatorParam("yoyoRecall");
        List<Map<String, Object>> kendamaRecall = taichiContext.getOperatorParam("kendamaRecall");

        // Each filter checks only ids from earlier lists, because the current list's ids are added
        // after that list has been filtered.
        Set<String> newResIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(topItemRecall)){
            topItemRecall = topItemRecall.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(topItemRecall));
        }
        if (CollectionUtils.isNotEmpty(topSiteRecallV1)){
            topSiteRecallV1 = topSiteRecallV1.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(topSiteRecallV1));
        }
        if (CollectionUtils.isNotEmpty(topSiteRecallV2)){
            topSiteRecallV2 = topSiteRecallV2.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(topSiteRecallV2));
        }
        if (CollectionUtils.isNotEmpty(yoyoRecall)){
            yoyoRecall = yoyoRecall.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(yoyoRecall));
        }
        if (CollectionUtils.isNotEmpty(kendamaRecall)){
            kendamaRecall = kendamaRecall.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(kendamaRecall));
        }

        // Scattering runs after deduplication and within each list, so it never mixes items from
        // different sources.
        topItemRecall = EsItemSearchTool.ScatterSource(topItemRecall);
        topSiteRecallV1 = EsItemSearchTool.ScatterSource(topSiteRecallV1);
        topSiteRecallV2 = EsItemSearchTool.ScatterSource(topSiteRecallV2);
        yoyoRecall = EsItemSearchTool.ScatterSource(yoyoRecall);
        kendamaRecall = EsItemSearchTool.ScatterSource(kendamaRecall);

        List<Map<String, Object>> results = new ArrayList<>();
        results.addAll(topItemRecall);
        results.addAll(topSiteRecallV1);
        results.addAll(topSiteRecallV2);

        // 每轮穿插4条yoyo结果和1条kendama结果
        while (CollectionUtils.isNotEmpty(yoyoRecall) || CollectionUtils.isNotEmpty(kendamaRecall)){
            // Each round moves up to 4 yoyo entries and then 1 kendama entry, clearing them from
            // the scattered lists. The loop ends because every round removes at least one entry.
            // Example: 9 yoyo and 1 kendama entries give y1 to y4, k1, y5 to y8, then y9.
            if(CollectionUtils.isNotEmpty(yoyoRecall)){
                results.addAll(yoyoRecall.subList(0,Math.min(4,yoyoRecall.size())));
                yoyoRecall.subList(0,Math.min(4,yoyoRecall.size())).clear();
            }
            if(CollectionUtils.isNotEmpty(kendamaRecall)){
                results.addAll(kendamaRecall.subList(0,Math.min(1,kendamaRecall.size())));
                kendamaRecall.subList(0,Math.min(1,kendamaRecall.size())).clear();
            }
        }
        // This is applied once to the combined list, rather than per source as in the scatter step
        // above.
        results= EsItemSearchTool.sameImageDelete(results);
        taichiContext.putOperatorParam(output, results);
    }


}
