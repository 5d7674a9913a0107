/*
 * Builds the rank_hot_word scene as a chain of cache read, rank-list hot-word lookup, result
 * formatting and cache write. The cache read and write take display and scene rather than an item
 * id and user as on the main page. There is no ACM step.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.RankListHotWordRecPolicy;

@TaiChiTargetScene(scene = "rank_hot_word", desc = "rank_hot_word auto generate")
public class RankListHotWordDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        // The read and the write below receive the same display and scene pair, so keep them
        // matching when changing either.
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
            new FilterReadOperator("display", "scene"));
        NormalDagNode<TaichiContext, TaichiResult> recWord = $("榜单热词获取",
            new RankListHotWordRecPolicy("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        // The write gets 1800 and 30, while SearchHotWordDag passes the same 1800 but 100 as the
        // second value.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回",
            new FilterWriteOperator(1800, 30, "display", "scene"));

        builder.addDependency(cacheRead, recWord);
        builder.addDependency(recWord, result);
        // The write depends on formatting, so it runs after the formatted result exists.
        builder.addDependency(result, cacheWrite);
    }
}
