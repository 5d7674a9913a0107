/*
 * Registers the DAG for the search_shading_word scene as a fan-out and fan-in. After the cache
 * read, a list recall and a hot-word recall run as two separate branches. A merge node then joins
 * them, followed by formatting and the cache write.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixShadingOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchHotWordRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchShadingListRecPolicy;

@TaiChiTargetScene(scene = "search_shading_word",desc = "search_shading_word auto generate")
public class SearchShadingWordDag extends AbstractDag{
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        // cacheRead --->缓存获取
        NormalDagNode<TaichiContext, TaichiResult> cacheRead, recHotList, recHotWord, mixSearchRecall, cacheWrite, result;
        // The read and write nodes take the same display and scene arguments, and the write node
        // uses the same numeric arguments as in the product tag DAG, so keep both sides in step
        // when editing.
        cacheRead = $("缓存读取", new FilterReadOperator("display", "scene"));
        // recHotList ---> 热度榜单召回
        recHotList = $("榜单获取", new SearchShadingListRecPolicy("hotList"));
        // recHotWord ---> 获取热词
        recHotWord = $("热词获取", new SearchHotWordRecPolicy("hotWord"));
        // mixSearchRecall ---> 结果混排
        mixSearchRecall = $("结果合并", new MixShadingOperator("finalOutField"));
        // result --->结果格式化
        result = $("结果格式化", commonResultOperator());
        // cacheWrite ---> 缓存写回
        cacheWrite = $("缓存写回", new FilterWriteOperator(1800, 100, "display", "scene"));

        builder.addDependency(cacheRead,recHotList);
        builder.addDependency(cacheRead,recHotWord);
        // The two recall policies are built with the keys hotList and hotWord, and the merge with
        // finalOutField. Adding an edge from each branch makes the merge depend on both recalls,
        // not just one.
        builder.addDependency(recHotList,mixSearchRecall);
        builder.addDependency(recHotWord,mixSearchRecall);
        builder.addDependency(mixSearchRecall,result);
        builder.addDependency(result,cacheWrite);
    }
}
