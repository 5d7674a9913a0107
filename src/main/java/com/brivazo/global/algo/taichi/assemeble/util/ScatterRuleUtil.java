/*
 * Builds ready-made lists of break-up rules that ScatterOperator applies one after another to a
 * ranked document list, with one list per page context. Each method returns a fresh ArrayList, so
 * a caller can add or remove rules without changing the list any other caller gets.
 */
package com.brivazo.global.algo.taichi.assemeble.util;

import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;

import java.util.ArrayList;
import java.util.List;

public class ScatterRuleUtil {

    /**
     * 基础的打散规则
     */
    public static List<Scatter.BreakUpRule> basicScatterRule() {
        List<Scatter.BreakUpRule> rules = new ArrayList<>();
        // Rule order matters: ScatterOperator feeds each rule the output of the previous one, so
        // the last rule in the list has the final say on the order.
        rules.add(new Scatter.BreakUpRule("priceTag", 1, 4));
        rules.add(new Scatter.BreakUpRule("cid", 1, 4));
        rules.add(new Scatter.BreakUpRule("source", 1, 10));
        return rules;
    }

    /**
     * more like 场景的打散规则
     */
    public static List<Scatter.BreakUpRule> moreLikeScatterRule() {
        List<Scatter.BreakUpRule> rules = new ArrayList<>();
        // Unlike the basic rules, this list has no priceTag rule and gives source the same
        // arguments as cid.
        rules.add(new Scatter.BreakUpRule("cid", 1, 4));
        rules.add(new Scatter.BreakUpRule("source", 1, 4));
        return rules;
    }

    /**
     * SAVE场景的打散规则
     */
    public static List<Scatter.BreakUpRule> saveScatterRule() {
        List<Scatter.BreakUpRule> rules = new ArrayList<>();
        rules.add(new Scatter.BreakUpRule("priceTag", 1, 2));
        rules.add(new Scatter.BreakUpRule("cid", 1, 4));
        rules.add(new Scatter.BreakUpRule("source", 1, 4));
        return rules;
    }

    /**
     * 首页trending的打散规则
     */
    public static List<Scatter.BreakUpRule> homeTrendingScatterRule() {
        List<Scatter.BreakUpRule> rules = new ArrayList<>();
        rules.add(new Scatter.BreakUpRule("priceTag", 1, 2));
        // This context breaks up on algo_update_product in place of cid, keeping the priceTag and
        // source rules of the save list.
        rules.add(new Scatter.BreakUpRule("algo_update_product", 1, 4));
        rules.add(new Scatter.BreakUpRule("source", 1, 4));

        return rules;
    }
}
