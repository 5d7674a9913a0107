/*
 * Builds a home feed by merging per-item recall lists, driven by the user's saved and clicked
 * items, with hot and random recall. Each saved or clicked item is scored by recency, and its
 * recall list is placed by a merge of the two score sequences; the joined personal list is
 * deduplicated and stripped of hot ids. A personal ratio grows with the number of actions in the
 * last seven days and decides, slot by slot, whether the next slot takes a personal or a hot item.
 * Random recall, minus hot and personal ids, is appended last.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class HomeTrendingMergeOperatorV2 extends CommonOperatorSync {

    /**
     * Context key of the hot recall list; the other input fields are likewise context keys, read
     * once per execute call.
     */
    public String inputHot;

    /**
     * Keys of the recall lists for the first to fifth saved item; position i here pairs with
     * position i of the saveItems list.
     */
    public String inputSave1;

    public String inputSave2;

    public String inputSave3;

    public String inputSave4;

    public String inputSave5;

    /**
     * Keys of the recall lists for the first to fifth clicked item, paired the same way with
     * clickItems.
     */
    public String inputClick1;

    public String inputClick2;

    public String inputClick3;

    public String inputClick4;

    public String inputClick5;

    public String inputRandom;

    /**
     * Key of the saved item ids; saveTimes names a map from item id to save time in epoch seconds,
     * compared against currentTime.
     */
    public String saveItems;

    public String saveTimes;

    /**
     * Key of the clicked item ids; clickTimes names the matching map of click times in seconds.
     */
    public String clickItems;

    public String clickTimes;

    public String output;

    /**
     * Weight applied to save scores only; the constructor overwrites this default.
     */
    public float saveRatio = 1.5f;

    public HomeTrendingMergeOperatorV2(String inputHot, String inputSave1, String inputSave2, String inputSave3, String inputSave4, String inputSave5, String inputClick1, String inputClick2, String inputClick3, String inputClick4, String inputClick5, String inputRandom, String saveItems, String saveTimes, String clickItems, String clickTimes, String output, float saveRatio) {
        this.inputHot = inputHot;
        this.inputSave1 = inputSave1;
        this.inputSave2 = inputSave2;
        this.inputSave3 = inputSave3;
        this.inputSave4 = inputSave4;
        this.inputSave5 = inputSave5;
        this.inputClick1 = inputClick1;
        this.inputClick2 = inputClick2;
        this.inputClick3 = inputClick3;
        this.inputClick4 = inputClick4;
        this.inputClick5 = inputClick5;
        this.inputRandom = inputRandom;
        this.saveItems = saveItems;
        this.saveTimes = saveTimes;
        this.clickItems = clickItems;
        this.clickTimes = clickTimes;
        this.output = output;
        this.saveRatio = saveRatio;
    }

    @Override
    public void execute(TaichiContext context) throws Exception {

        //个性化结果
        List<List<Map<String, Object>>> saveRes = new ArrayList<>();
        // The merge loop calls saveRes.get(i) for every i below saveItems.size(), so saveItems
        // must hold at most five ids and each key must resolve to a list; the same holds for
        // clicks.
        saveRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputSave1));
        saveRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputSave2));
        saveRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputSave3));
        saveRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputSave4));
        saveRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputSave5));

        List<List<Map<String, Object>>> clickRes = new ArrayList<>();
        clickRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputClick1));
        clickRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputClick2));
        clickRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputClick3));
        clickRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputClick4));
        clickRes.add((List<Map<String, Object>>)context.getOperatorParam(this.inputClick5));
        //收藏、点击过的历史行为
        List<String> saveItems = (List<String>) context.getOperatorParam(this.saveItems);
        Map<String, Long> saveTimes = (Map<String, Long>) context.getOperatorParam(this.saveTimes);

        List<String> clickItems = (List<String>) context.getOperatorParam(this.clickItems);
        Map<String, Long> clickTimes = (Map<String, Long>) context.getOperatorParam(this.clickTimes);

        List<Float> saveScore = new ArrayList<>();
        List<Float> clickScore = new ArrayList<>();
        // Current time in epoch seconds, in the same unit as the stored action times.
        Long currentTime = System.currentTimeMillis() / 1000;
        //计算得分
        for (String itemId : saveItems) {
            Long time = MapUtils.getLong(saveTimes, itemId, 0L);
            //这里收藏信号要乘一个特征
            float score = time > 0 ? this.saveRatio * (float)(1 / (1 + Math.log10((currentTime - time)/3600 + 1))) : 0f;
            saveScore.add(score);
        }
        for (String itemId : clickItems) {
            Long time = MapUtils.getLong(clickTimes, itemId, 0L);
            // Clicks use the natural log and no weight, so they decay faster: two hours ago gives
            // 1 / (1 + ln 3) ≈ 0.48, against about 1.02 for a save of the same age.
            float score = time > 0 ? (float)(1 / (1 + Math.log((currentTime - time)/3600 + 1))) : 0f;
            clickScore.add(score);
        }

        //个性化召回结果
        List<Map<String, Object>> personalRes = new ArrayList<>();
        int saveIndex = 0;
        int clickIndex = 0;
        //合并个性化结果
        while (saveIndex < saveScore.size() && clickIndex < clickScore.size()) {
            if (saveScore.get(saveIndex) >= clickScore.get(clickIndex)) {
                personalRes.addAll(saveRes.get(saveIndex));
                saveIndex++;
            } else {
                personalRes.addAll(clickRes.get(clickIndex));
                clickIndex++;
            }
        }
        // Only one of the two tail loops can add anything, appending whichever side the merge did
        // not exhaust.
        while (saveIndex < saveScore.size()) {
            personalRes.addAll(saveRes.get(saveIndex));
            saveIndex++;
        }
        while (clickIndex < clickScore.size()) {
            personalRes.addAll(clickRes.get(clickIndex));
            clickIndex++;
        }
        //去重
        personalRes = BizDataFormatTool.removeDuplicatedItem(personalRes, "tradeItemId");

        //热门结果
        List<Map<String, Object>> hotRecallRes = (List<Map<String, Object>>) context.getOperatorParam(this.inputHot);

        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) context.getOperatorParam(this.inputRandom);
        // Both id sets are taken before filtering; random recall is checked against both, so
        // taking personal ids before the hot filter changes nothing for it, because hot ids are
        // excluded as well.
        Set<String> hotRecallResIds = BizDataFormatTool.getDuplicateTradeItemsId(hotRecallRes);
        Set<String> personalRecallResIds = BizDataFormatTool.getDuplicateTradeItemsId(personalRes);

        //去重
        if (CollectionUtils.isNotEmpty(personalRes)) {
            personalRes = personalRes.stream().filter(e -> !hotRecallResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = randomRecallRes.stream().filter(e -> !hotRecallResIds.contains(e.get("tradeItemId")) && !personalRecallResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
        }
        int personalSize = 0;
        // Cut-off seven days back, in seconds: 7 * 24 * 3600 = 604800.
        Long validTime = currentTime - 7 * 24 * 3600;
        // Counts every entry of both time maps that is newer than the cut-off, not just the ids
        // listed in saveItems and clickItems.
        for (Long time : saveTimes.values()) {
            if (time > validTime) {
                personalSize++;
            }
        }
        for (Long time : clickTimes.values()) {
            if (time > validTime) {
                personalSize++;
            }
        }
        // 个性化比例随近7天内的行为数增长
        float personalRatio = (float) (0.2 * personalSize / 10.0);

        int personalIndex = 0;
        int hotIndex = 0;

        //混排
        List<Map<String, Object>> results = new ArrayList<>();
        // Each step draws a fresh random number and takes the next personal item with probability
        // personalRatio, otherwise the next hot item; the loop stops once either list is
        // exhausted.
        while (personalIndex < personalRes.size() && hotIndex < hotRecallRes.size()) {
            if (Math.random() < personalRatio) {
                results.add(personalRes.get(personalIndex));
                personalIndex++;
            } else {
                results.add(hotRecallRes.get(hotIndex));
                hotIndex++;
            }
        }
        // After the loop, at most one of the two lists has items left, and that remainder is
        // appended in order.
        if (personalIndex < personalRes.size()) {
            results.addAll(personalRes.subList(personalIndex, personalRes.size()));
        }
        if (hotIndex < hotRecallRes.size()) {
            results.addAll(hotRecallRes.subList(hotIndex, hotRecallRes.size()));
        }
        results.addAll(randomRecallRes);

        context.putOperatorParam(this.output, results);
    }

    //得到idSet
    public static Set<String> getIdSet(List<Map<String, Object>> items, String key) {
        // Returns an empty set for a null or empty list or an empty key. Otherwise it collects the
        // string form of each non-null value under key, skipping items where the value is missing.
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
            return Collections.emptySet();
        }

        Set<String> itemIds = new HashSet<>(items.size());
        for (Map<String, Object> item : items) {
            Object idVal = MapUtils.getObject(item, key);
            if (idVal != null) {
                itemIds.add(idVal.toString());
            }
        }

        return itemIds;

    }
}
