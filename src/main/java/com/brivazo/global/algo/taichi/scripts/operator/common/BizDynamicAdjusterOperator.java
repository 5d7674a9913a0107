/*
 * Reorders a document list by shifting each document's 1-based position by its feature value times
 * a weight, then sorting on the shifted value. execute builds an id-to-document map, calls
 * dynamicAdjuster for the new id order and writes the rebuilt list under the output key. In debug
 * mode dynamicAdjuster also records each item's new position, original position and score in the
 * context's debug map.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.component.adjuster.MultiItemAsc;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizDynamicAdjusterOperator extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(BizDynamicAdjusterOperator.class);

    /**
     * 输入为List<Map<String, Object>>的pb
     */
    public String input;
    /**
     * docs中用于item id的key
     */
    public String primaryKey;
    /**
     * 特征名
     */
    public String featureField;
    /**
     * 权重系数
     */
    public double weight;
    /**
     * 输出为排序后的List<Map<String, Object>>
     */
    public String output;

    public BizDynamicAdjusterOperator(String input, String primaryKey, String featureField, double weight, String output) {
        this.input = input;
        this.primaryKey = primaryKey;
        this.featureField = featureField;
        this.weight = weight;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> docs = (List<Map<String, Object>>) taichiContext.getOperatorParam(input);
        // 用于把排序后的id列表还原回原来的数据信息
        Map<Long, Map<String, Object>> docMapping = new HashMap<>();
        for (Map<String, Object> doc : docs) {
            // Ids must be Long values; a repeated id keeps only its last document, so the result
            // would hold that document twice.
            docMapping.put((Long) doc.get(primaryKey), doc);
        }

        List<Long> ids = dynamicAdjuster(taichiContext, docs, primaryKey, featureField, weight);

        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : ids) {
            result.add(docMapping.get(id));
        }

        taichiContext.putOperatorParam(output, result);
    }

    /**
     * 动态权重调整：按原始位置减去 特征值 * 权重 升序重排
     *
     * taichiContext                         taichi上下文
     * docs                                  输入doc
     * primaryKey                            主键id的key
     * featureField                          特征名
     * weight                                权重
     *
     */
    public List<Long> dynamicAdjuster(TaichiContext taichiContext, List<Map<String,Object>> docs, String primaryKey, String featureField, double weight) {
        // Only the size of this list is used later, to presize the output.
        List<Long> itemIds = docs.stream().map(doc -> (Long) doc.get(primaryKey)).collect(Collectors.toList());
        List<MultiItemAsc> items = new ArrayList<>(docs.size());
        Map<Long, Double> rawIndex = new HashMap<>();
        // Starting at 0 with a pre-increment gives the first document position 1.
        double index = 0;
        for (Map<String, Object> doc : docs) {
            Long id = (Long) doc.get(primaryKey);
            rawIndex.put(id, ++index);
            double nIndex = index;
            if (doc.containsKey(featureField)) {
                // The value is turned to text and parsed, so both numbers and numeric strings
                // work; a key present with a null or non-numeric value throws
                // NumberFormatException.
                Double feature = Double.parseDouble(doc.get(featureField) + "");
                // Example: the third document with feature 0.5 and weight 4 gets 3 - 0.5 * 4 =
                // 1.0, tying the first document if that one has no feature. A document without the
                // feature keeps its plain position, and a negative product moves a document down.
                nIndex -= feature * weight;
            }
            items.add(new MultiItemAsc(id, new double[] {nIndex}));
        }
        // Collections.sort is stable, so items that compare equal keep their input order.
        Collections.sort(items);

        List<Long> newItemIds = new ArrayList<>(itemIds.size());
        for (MultiItemAsc item : items) {
            newItemIds.add(item.getItemId());
        }

        if (taichiContext.isDebugMode()) {
            //Taichi调试信息打印
            Map<String, Object> debugInfo = taichiContext.debugInfoAsMap();
            JSONArray bizAdjusters = new JSONArray();
            // Starts at 0 and is incremented before use, so the debug index is 1-based like
            // rawIndex.
            int tempIndex = 0;
            for (MultiItemAsc item : items) {
                tempIndex++;
                JSONObject bizAdjuster = new JSONObject();
                Long id = item.getItemId();
                bizAdjuster.put("id", id);
                bizAdjuster.put("index", tempIndex);
                // rawIndex holds doubles, so the debug output shows positions such as 3.0.
                bizAdjuster.put("rawIndex", rawIndex.get(id));
                bizAdjuster.put("score", Arrays.toString(item.getScores()));
                bizAdjusters.add(bizAdjuster);
            }
            debugInfo.put("动态调权信息", bizAdjusters);
        }

        return newItemIds;
    }
}
