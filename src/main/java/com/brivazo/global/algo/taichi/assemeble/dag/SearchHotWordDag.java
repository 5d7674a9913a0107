/*
 * Builds the search_hot_word scene: a cache read taking display and scene, a hot-word policy given
 * finalOutField, the common formatter, and a cache write with the same display and scene pair. It
 * has the same shape as RankListHotWordDag and differs only in the policy and the second write
 * argument.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterReadOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchHotWordRecPolicy;

@TaiChiTargetScene(scene = "search_hot_word", desc = "search_hot_word auto generate")
public class SearchHotWordDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
            new FilterReadOperator("display", "scene"));
        NormalDagNode<TaichiContext, TaichiResult> recWord = $("热词获取",
            new SearchHotWordRecPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        // The write gets 1800 and 100, compared with 1800 and 30 in RankListHotWordDag.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回",
            new FilterWriteOperator(1800, 100, "display", "scene"));

        builder.addDependency(cacheRead, recWord);
        builder.addDependency(recWord, result);
        // The chain is strictly linear, so the cache write runs only after formatting finishes.
        builder.addDependency(result, cacheWrite);
    }
}
