/*
 * Merges two lists from the context: every top item first, then the input items whose
 * "tradeItemId" is not among the ids the helper extracts from the top list. Relative order is kept
 * in both parts. The output is always a list, and it is empty when both inputs are null or empty.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class HomeAlbumMergeOperator extends CommonOperatorSync {

    public String inputRes;
    public String topData;
    public String output;


    public HomeAlbumMergeOperator(String inputRes,String topData, String output){
        super();
        this.inputRes = inputRes;
        this.topData = topData;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<Map<String, Object>> inputRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(this.inputRes);
        List<Map<String, Object>> topDataRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(this.topData);
        // The raw tradeItemId value is looked up in a set of strings, so an item is dropped only
        // when its id is a String equal to one in the set.
        Set<String> topDataIds = BizDataFormatTool.getDuplicateTradeItemsId(topDataRes);
        if (CollectionUtils.isNotEmpty(inputRes)) {
            // Only removes overlap with the top list; duplicates inside inputRes stay.
            inputRes = inputRes.stream().filter(e -> !topDataIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
        }
        List<Map<String, Object>> results = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(topDataRes)) {
            results.addAll(topDataRes);
        }
        if (CollectionUtils.isNotEmpty(inputRes)) {
            results.addAll(inputRes);
        }
        taichiContext.putOperatorParam(this.output, results);
    }
}
