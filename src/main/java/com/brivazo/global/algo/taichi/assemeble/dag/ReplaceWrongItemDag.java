/*
 * Defines the replace_wrong_item scene: a replacement-item policy given finalOutField, then the
 * common formatter, then ACM tagging of trade item ids. Unlike the cached search scenes, it
 * neither reads nor writes a filter cache.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchReplaceItemPolicy;

@TaiChiTargetScene(scene = "replace_wrong_item", desc = "replace_wrong_item auto generate")
public class ReplaceWrongItemDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> recItem = $("替代商品获取",
            new SearchReplaceItemPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点",
            tradeItemIdAcmOperator());

        builder.addDependency(recItem, result);
        // ACM tagging comes after formatting, the same order used by the other item scenes in this
        // package.
        builder.addDependency(result, acmProcess);
    }
}
