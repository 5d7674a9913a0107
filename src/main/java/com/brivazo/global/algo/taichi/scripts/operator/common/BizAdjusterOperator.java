/*
 * Reorders a document list using the SDK BizAdjuster and a list of weighting equations. It indexes
 * the input documents by primary key, initialises every equation, gets back a ranked id list and
 * maps each id back to its document. The reordered list is stored under the output key, leaving
 * the input list in the context.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.adjuster.BizAdjuster;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizAdjusterOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(BizAdjusterOperator.class);

    /**
     * 输入为List<Map<String, Object>>的pb
     */
    public String input;
    /**
     * docs中用于item id的key
     */
    public String primaryKey;
    /**
     * 权重公式配置项
     */
    public List<BizAdjuster.Equation> config;
    /**
     * 输出为排序后的List<Map<String, Object>>
     */
    public String output;

    public BizAdjusterOperator(String input, String primaryKey, List<BizAdjuster.Equation> config, String output) {
        this.input = input;
        this.primaryKey = primaryKey;
        this.config = config;
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> docs = (List<Map<String, Object>>) taichiContext.getOperatorParam(input);
        // 用于把排序后的id列表还原回原来的数据信息
        Map<Long, Map<String, Object>> docMapping = new HashMap<>();
        for (Map<String, Object> doc : docs) {
            // Ids must be stored as Long or the cast throws; if two documents share an id, the
            // later one wins the mapping.
            docMapping.put((Long) doc.get(primaryKey), doc);
        }

        BizAdjuster bizAdjuster = TaichiComponents.getBizAdjuster();
        // 初始化公式配置
        for (BizAdjuster.Equation equation : config) {
            // init runs on each execute, before rank, so the same config objects are
            // re-initialised on every request that reaches this operator.
            equation.init();
        }
        List<Long> ids = bizAdjuster.rank(taichiContext, docs, config, primaryKey);

        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : ids) {
            // An id returned by rank that is not among the input keys maps to null, and that null
            // is added to the result list.
            result.add(docMapping.get(id));
        }

        taichiContext.putOperatorParam(output, result);
    }
}
