/*
 * Runs each configured break-up rule in turn on the document list stored under input. Each rule
 * gets the previous rule's output. The final list replaces the value under the same key, so later
 * operators reading input see the scattered order.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.List;
import java.util.Map;

public class ScatterOperator extends CommonOperatorSync {

    /**
     * 输入为List<Map<String, Object>>的pb，打散后直接更新input的值
     */
    public String input;
    /**
     * 打散规则配置项
     */
    public List<Scatter.BreakUpRule> config;

    public ScatterOperator(String input, List<Scatter.BreakUpRule> config) {
        this.input = input;
        this.config = config;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> docs = (List<Map<String, Object>>) taichiContext.getOperatorParam(input);

        Scatter scatter = TaichiComponents.getScatter();
        for (Scatter.BreakUpRule rule : config) {
            // The reassignment chains the rules, so reordering config changes the outcome; an
            // empty config stores the list back unchanged.
            docs = scatter.doScatter(docs, rule);
        }

        taichiContext.putOperatorParam(input, docs);
    }
}
