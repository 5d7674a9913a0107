/*
 * Registers the DAG for the search_product_tag scene. doBuild wraps four operators in named nodes
 * through the inherited $ helper and chains them in a single line with no branching: cache read,
 * tag recommendation, result formatting, cache write.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.word.SearchProductTagRecPolicy;

/**
 * @description 商品词推荐dag实现
 */
@TaiChiTargetScene(scene = "search_product_tag",desc = "search_product_tag auto generate")
public class SearchProductTagRecDag extends AbstractDag{

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead, recTag, result, cacheWrite;
        // cacheRead --->缓存获取
        cacheRead = $("缓存读取", new FilterReadOperator("display", "scene"));
        // recTag ---> 商品词召回
        recTag = $("搜索产品词推荐", new SearchProductTagRecPolicy("finalOutField"));
        // result --->结果格式化
        result = $("结果格式化", commonResultOperator());
        // cacheWrite ---> 缓存写回
        cacheWrite = $("缓存写回", new FilterWriteOperator(1800, 100, "display", "scene"));

        // Each addDependency call puts its first node upstream of its second, so the four nodes
        // run strictly in order. The write node gets the same display and scene arguments as the
        // read node, so a change to one pair should be made to the other.
        builder.addDependency(cacheRead, recTag);
        builder.addDependency(recTag, result);
        builder.addDependency(result, cacheWrite);
    }
}
