/*
 * Builds one list from the weight, click, random and style recall lists in the context. First it
 * removes from each later list the items whose "tradeItemId" appears in an earlier list. Then it
 * runs five rounds, each appending, from the front of each list in order, up to 5 weight, 5 click,
 * 20 random and 20 style items. The output therefore holds at most 5 × 50 = 250 items.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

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

public class HomePolicyMergeOperator extends CommonOperatorSync {

    public String inputClick;
    public String inputRandom;
    public String inputWeight;
    public String inputSpecify;
    public String inputStyle;
    public String output;


    public HomePolicyMergeOperator(String inputClick,String inputRandom, String inputWeight,
                                   String inputSpecify, String inputStyle, String output){
        super();
        this.inputClick = inputClick;
        this.inputRandom = inputRandom;
        this.inputWeight = inputWeight;
        this.inputSpecify = inputSpecify;
        this.inputStyle = inputStyle;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<Map<String, Object>> clickRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(inputClick);
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(inputRandom);
        List<Map<String, Object>> weightRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(inputWeight);
        List<Map<String, Object>> styleRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam(inputStyle);

        // The three id sets come from the lists before any filtering, so style is checked against
        // random's full original id set, even for random items that are removed next.
        Set<String> weightRecallResIds = BizDataFormatTool.getDuplicateTradeItemsId(weightRecallRes);
        Set<String> clickRecallResIds = BizDataFormatTool.getDuplicateTradeItemsId(clickRecallRes);
        Set<String> randomRecallResIds = BizDataFormatTool.getDuplicateTradeItemsId(randomRecallRes);

        // 对后面的召回列表进行去重
        if (CollectionUtils.isNotEmpty(clickRecallRes)) {
            // Click loses anything in weight; random then loses anything in weight or click, and
            // style loses anything in any of the three.
            clickRecallRes = clickRecallRes.stream().filter(e -> !weightRecallResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = randomRecallRes.stream().filter(e -> (!weightRecallResIds.contains(e.get("tradeItemId")) &&
                    !clickRecallResIds.contains(e.get("tradeItemId")))).collect(Collectors.toList());
        }
        if (CollectionUtils.isNotEmpty(styleRecallRes) ) {
            styleRecallRes = styleRecallRes.stream().filter(e ->  (!weightRecallResIds.contains(e.get("tradeItemId")) &&
                    !clickRecallResIds.contains(e.get("tradeItemId")) && !randomRecallResIds.contains(e.get("tradeItemId")))).collect(Collectors.toList());
        }

        List<Map<String, Object>> results = new ArrayList<>();
        // w5 + clk5 + rs20 + style20
        // 前5都是w，接下来5都是clk，以此类推
        int recallIndex = 0;
        // Example: with 12 weight, 3 click, 50 random and 0 style, round 1 adds 5+3+20, round 2
        // adds 5+20, round 3 adds 2+10, and rounds 4 and 5 add nothing, giving 65 items.
        while(recallIndex < 5) {
            if (CollectionUtils.isNotEmpty(weightRecallRes)) {
                results.addAll(weightRecallRes.subList(0, Math.min(5, weightRecallRes.size())));
                // Clearing the subList removes the taken items from the backing list, so the next
                // round starts at the next unused item; the list must support removal.
                weightRecallRes.subList(0, Math.min(5, weightRecallRes.size())).clear();
            }
            if (CollectionUtils.isNotEmpty(clickRecallRes)) {
                results.addAll(clickRecallRes.subList(0, Math.min(5, clickRecallRes.size())));
                clickRecallRes.subList(0, Math.min(5, clickRecallRes.size())).clear();
            }
            if (CollectionUtils.isNotEmpty(randomRecallRes)) {
                results.addAll(randomRecallRes.subList(0, Math.min(20, randomRecallRes.size())));
                randomRecallRes.subList(0, Math.min(20, randomRecallRes.size())).clear();
            }
            if (CollectionUtils.isNotEmpty(styleRecallRes)) {
                results.addAll(styleRecallRes.subList(0, Math.min(20, styleRecallRes.size())));
                styleRecallRes.subList(0, Math.min(20, styleRecallRes.size())).clear();
            }
            recallIndex++;
        }
        taichiContext.putOperatorParam(output, results);
    }

    /**
     * 解析出原数据中的指定索引字段的索引号,并去空
     * 比如 1,3,4
     */
    public static Set<String> getIdSet(List<Map<String, Object>> items, String key) {
        // Returns an empty set for empty items or a blank key. Otherwise it collects the toString
        // of each non-null value under key, so repeated ids collapse and items lacking the key are
        // skipped.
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
