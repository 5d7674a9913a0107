/*
 * Builds a short list that alternates between the hotWord and hotList recall results and stores it
 * under the output key. Each entry is tagged with type 0 for a word or 1 for a list.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class MixShadingOperator extends CommonOperatorSync {
    public String output;

    public MixShadingOperator(String output) {
        this.output = output;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> wordRecallRes = taichiContext.getOperatorParam("hotWord");
        List<Map<String, Object>> listRecallRes = taichiContext.getOperatorParam("hotList");
        //打上类型标
        for (Map<String, Object> tmp : wordRecallRes) {
            // The tags are written into the input maps before any entry is selected, so every
            // entry of both lists is marked, including entries that are not taken.
            tmp.put("type", 0);
        }
        for (Map<String, Object> tmp : listRecallRes) {
            tmp.put("type", 1);
        }
        List<Map<String, Object>> results = new ArrayList<>();
        // 两路结果交替各取一条，最多10轮
        for (int recallIndex = 0; recallIndex < 10; recallIndex++) {
            // Inside each non-empty check the min is always 1, so each round moves exactly the
            // head element, and clearing the subList removes it from its source list. Example: 3
            // word and 12 list entries give word and list alternating three times, then list
            // entries alone until round 10, for 13 items in all; at most 20 can come out.
            if (CollectionUtils.isNotEmpty(wordRecallRes)) {
                results.addAll(wordRecallRes.subList(0, Math.min(1, wordRecallRes.size())));
                wordRecallRes.subList(0, Math.min(1, wordRecallRes.size())).clear();
            }
            if (CollectionUtils.isNotEmpty(listRecallRes)) {
                results.addAll(listRecallRes.subList(0, Math.min(1, listRecallRes.size())));
                listRecallRes.subList(0, Math.min(1, listRecallRes.size())).clear();
            }
        }

        taichiContext.putOperatorParam(output, results);
    }

}
