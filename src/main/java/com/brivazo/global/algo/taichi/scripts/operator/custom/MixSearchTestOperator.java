/*
 * Passes random recall results through unchanged when there are any. Otherwise it outputs up to
 * the first 50 fully-matched items, followed by negative-match items not already among them, with
 * the clip feature fields removed. The result is written under the output context parameter.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixSearchTestOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixSearchTestOperator.class);
    public String output;

    public MixSearchTestOperator(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        //召回数据部分
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomData");
        List<Map<String, Object>> fullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> negativeMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("negativeMatchData");

        //随机召回不走后续正常逻辑
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            taichiContext.putOperatorParam(output, randomRecallRes);
            return;
        }

        Set<String> newResIds = new HashSet<>();
        List<Map<String, Object>> finalResults = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(fullyMatchRecallRes)) {
            // Filters against a still-empty set, so every item is kept; the step only records the
            // fully-match ids.
            fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
        }
        if (CollectionUtils.isNotEmpty(negativeMatchRecallRes)) {
            // Drops negative-match items whose tradeItemId was recorded from the fully-match list,
            // so a negative item never repeats a fully-match one.
            negativeMatchRecallRes = negativeMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(negativeMatchRecallRes));
        }

        // Caps the fully-match part at 50: 73 items keep the first 50, and 12 items keep all 12.
        // The negative list is then appended with no cap.
        if (fullyMatchRecallRes.size() >= 50)
            finalResults.addAll(fullyMatchRecallRes.subList(0, 50));
        else
            finalResults.addAll(fullyMatchRecallRes);

        finalResults.addAll(negativeMatchRecallRes);
        for(Map<String, Object> item: finalResults){
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
        }

        taichiContext.putOperatorParam(output, finalResults);

    }
}
