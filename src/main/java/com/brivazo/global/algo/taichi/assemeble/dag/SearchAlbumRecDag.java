/*
 * Assembles an album search graph with three nodes. After a cache read taking album and user, a
 * random album recall produces randomData, and a ResultOperator built on that key formats it.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterReadOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.ResultOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.RandomAlbumRecPolicy;

/**
 * Unlike the other DAGs in this package, this class carries no TaiChiTargetScene annotation.
 */
public class SearchAlbumRecDag extends AbstractDag {

    /**
     * The explicit constructor does nothing beyond calling the AbstractDag constructor.
     */
    public SearchAlbumRecDag() {
        super();
    }


    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
            new FilterReadOperator("album", "user"));
        // The recall writes to "randomData", which the result node formats.
        NormalDagNode<TaichiContext, TaichiResult> randomRecall = $("随机召回",
            new RandomAlbumRecPolicy("randomData"));
        // This node uses a ResultOperator built with randomData instead of commonResultOperator(),
        // because the recall here is not given finalOutField. Renaming the recall key therefore
        // means changing both constructors.
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            new ResultOperator("randomData"));

        // The recall runs after the album/user cache read, and no cache write follows.
        builder.addDependency(cacheRead, randomRecall);
        builder.addDependency(randomRecall, result);
    }
}
