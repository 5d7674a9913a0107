/*
 * Merges personalised item-to-item recall with hot recall into one home feed list. Personal lists
 * are read from i2iData1 to i2iDataN, joined, deduplicated by tradeItemId and shuffled. hotData
 * and hotProductsData are stripped of ids already present, joined, and ordered by
 * EsTool.layerItemAreaSort for the user's location. A head section holds a personal share kept
 * between the min and max ratios of the row count, shuffled together with hot items, and leftovers
 * follow it. Finally, missing product values get a placeholder, EsItemSearchTool.sameImageDelete
 * runs, and clip_imageFeatures is dropped from each item.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class HomeTrendingMergeOperator extends CommonOperatorSync {

    public String output;

    /**
     * Count of personal inputs read, from i2iData1 up to i2iData<i2iParallelNum>; at 0 no personal
     * recall is read and the output holds hot items only.
     */
    public int i2iParallelNum = 0;

    /**
     * Lower bound of the personal share of the row count, rounded up with ceil.
     */
    public double minPersonalRatio = 0.5;

    /**
     * Upper bound of that share; personal items beyond it spill into the leftover tail.
     */
    public double maxPersonalRatio = 0.9;

    /**
     * The boxed arguments are unboxed on assignment, so passing null for any of the three numbers
     * throws NullPointerException.
     */
    public HomeTrendingMergeOperator(String output, Integer i2iParallelNum, Double minPersonalRatio, Double maxPersonalRatio) {
        this.output = output;
        this.i2iParallelNum = i2iParallelNum;
        this.minPersonalRatio = minPersonalRatio;
        this.maxPersonalRatio = maxPersonalRatio;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int originRows = taichiParam.getRows();
        //混排后的个性化内容需要控制在比例区间内
        List<Map<String, Object>> i2iRecallRes = new ArrayList<>();
        for (int i = 1; i <= i2iParallelNum; i++) {
            List<Map<String, Object>> tmpRecall = (List<Map<String, Object>>) taichiContext.getOperatorParam("i2iData" + String.valueOf(i));
            if (CollectionUtils.isNotEmpty(tmpRecall)) i2iRecallRes.addAll(tmpRecall);
        }
        Boolean hasPersonalRecall = CollectionUtils.isNotEmpty(i2iRecallRes);
        if (hasPersonalRecall == true) {
            // 多路个性化有可能召回重复
            i2iRecallRes = BizDataFormatTool.removeDuplicatedItem(i2iRecallRes, "tradeItemId");
            Collections.shuffle(i2iRecallRes);
        }
        List<Map<String, Object>> hotRecallRes = (List<Map<String, Object>>)taichiContext.getOperatorParam("hotData");
        List<Map<String, Object>> hotProductsRes = (List<Map<String, Object>>)taichiContext.getOperatorParam("hotProductsData");
        //去重
        Set<Object> i2iRecallIds = i2iRecallRes.stream().map(e -> e.get("tradeItemId")).collect(Collectors.toSet());
        if (hasPersonalRecall == true && CollectionUtils.isNotEmpty(hotRecallRes)) { //这种情况下，hotRecall还没有去重
            // Hot items whose id also appears in the personal recall are dropped, so the same id
            // is not counted in both sources.
            hotRecallRes = hotRecallRes.stream().filter(e -> !i2iRecallIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(hotProductsRes)) {
            Set<Object> hotRecallIds = hotRecallRes.stream().map(e -> e.get("tradeItemId")).collect(Collectors.toSet());
            // Hot-product items are kept only if their id is in neither the personal set nor the
            // hot set; they are then appended, and the joined hot list is reshuffled.
            hotProductsRes = hotProductsRes.stream().filter(e -> !i2iRecallIds.contains(e.get("tradeItemId")) && !hotRecallIds.contains(e.get("tradeItemId")))
                                                    .collect(Collectors.toList());
            hotRecallRes.addAll(hotProductsRes);
            Collections.shuffle(hotRecallRes);
        }
        //小街道boost
        List<Long> userLoc = taichiParam.getUserLoc();
        hotRecallRes = EsTool.layerItemAreaSort(userLoc,hotRecallRes);
        //混排
        List<Map<String, Object>> results = new ArrayList<>();
        if (hasPersonalRecall == true) {
            if (CollectionUtils.isEmpty(hotRecallRes)) {
                results.addAll(i2iRecallRes);
            } else {
                // Worked example with rows = 20, min 0.5 and max 0.9: minPersonalSize = 10 and
                // maxPersonalSize = 18. With 5 personal items, personalSize = 10 and hotSize = 10,
                // so the head holds 5 personal and up to 10 hot items; the five unfilled personal
                // slots are not handed to hot, and further hot items go to the tail. With 25
                // personal items, personalSize = 18 and hotSize = 2, so the other 7 personal items
                // go to the tail.
                int minPersonalSize = (int) Math.ceil(originRows * minPersonalRatio);
                int maxPersonalSize = (int) Math.ceil(originRows * maxPersonalRatio);
                int i2iRecallSize = i2iRecallRes.size();
                int personalSize = Math.max(minPersonalSize, i2iRecallSize);
                personalSize = Math.min(personalSize, maxPersonalSize);
                int hotSize = originRows - personalSize;
                int i2iIdx = Math.min(i2iRecallSize, personalSize);
                results.addAll(i2iRecallRes.subList(0, i2iIdx));
                int hotIdx = Math.min(hotRecallRes.size(), hotSize);
                results.addAll(hotRecallRes.subList(0, hotIdx));
                Collections.shuffle(results);
                List<Map<String, Object>> remain = new ArrayList<>();
                // Leftovers from both sources are shuffled together and appended after the
                // shuffled head, so the ratio holds only for the head section.
                if (personalSize < i2iRecallSize) {
                    remain.addAll(i2iRecallRes.subList(i2iIdx, i2iRecallRes.size()));
                }
                if (hotSize < hotRecallRes.size()) {
                    remain.addAll(hotRecallRes.subList(hotIdx, hotRecallRes.size()));
                }
                if (CollectionUtils.isNotEmpty(remain)) {
                    Collections.shuffle(remain);
                    results.addAll(remain);
                }
            }
        } else {
            results.addAll(hotRecallRes);
        }

        //产品线合入
        for(Map mp:results) {
            String product = MapUtils.getString(mp, "algo_update_product",null);
            if(product == null){
                // Items without algo_update_product get the literal placeholder, so later readers
                // of the field find a non-null string.
                mp.put("algo_update_product", "-.NULL.-");
            }
        }

        //去除图片重复部分
        results = EsItemSearchTool.sameImageDelete(results);

        //清除特征
        for (Map<String, Object> item : results) {
            // The CLIP feature field is removed only after sameImageDelete has run, so the stored
            // output carries no image features.
            item.remove("clip_imageFeatures");
        }

        taichiContext.putOperatorParam(output, results);
    }
}
