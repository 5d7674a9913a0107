/*
 * Assembles the graph for the "app_bullet_page" scene. Two nodes have no predecessors: a
 * FilterReadOperator and a BulletStyleVerifyOperator. Both come before each of two recall nodes,
 * whose results meet in MixBulletOperator. A linear tail of inherited formatting and ACM operators
 * and a FilterWriteOperator follows. Unlike the search graphs, the read and write operators are
 * constructed here with explicit arguments rather than taken from inherited helpers.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.BulletStyleVerifyOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixBulletOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.BulletNewPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.BulletRandomPolicy;

/**
 * Binds this graph to the scene key "app_bullet_page".
 */
@TaiChiTargetScene(scene = "app_bullet_page", desc = "app_bullet_page auto generate")
public class BulletPageDag extends AbstractDag {

  /**
   * 具体定制化业务Agent的DAG实现
   */
  @Override
  public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {

    // The read node is given "id" and "context", the same two strings passed as the last arguments
    // of the write node below.
    NormalDagNode<TaichiContext, TaichiResult> cacheReadNode = $("缓存读取",new FilterReadOperator("id","context"));
    NormalDagNode<TaichiContext, TaichiResult> styleVerifyNode = $("是否走风格tab",new BulletStyleVerifyOperator("styleFlag","tagList"));
    NormalDagNode<TaichiContext, TaichiResult> randomRecallNode = $("随机召回",new BulletRandomPolicy("randomRecall"));
    NormalDagNode<TaichiContext, TaichiResult> newRecallNode = $("新品召回",new BulletNewPolicy("newRecall"));
    NormalDagNode<TaichiContext, TaichiResult> mergeNode = $("合并",new MixBulletOperator("finalOutField"));
    NormalDagNode<TaichiContext, TaichiResult> resultNode = $("结果格式化",this.commonResultOperator());
    NormalDagNode<TaichiContext, TaichiResult> acmNode = $("ACM 打点", this.tradeItemIdAcmOperator());
    // 24 * 3600 evaluates to 86400, the number of seconds in a day; the unit is applied inside
    // FilterWriteOperator. The value 3000 is passed unchanged.
    NormalDagNode<TaichiContext, TaichiResult> writeNode = $("缓存写回", new FilterWriteOperator(24 * 3600, 3000, "id", "context"));

    // Both entry nodes come before both recall nodes, so each recall operator runs only after the
    // read and the style check have finished. The two recall nodes have no edge between them.
    dagBuilder.addDependency(cacheReadNode,randomRecallNode);
    dagBuilder.addDependency(styleVerifyNode,randomRecallNode);
    dagBuilder.addDependency(cacheReadNode,newRecallNode);
    dagBuilder.addDependency(styleVerifyNode,newRecallNode);
    dagBuilder.addDependency(randomRecallNode,mergeNode);
    dagBuilder.addDependency(newRecallNode,mergeNode);
    // The tail runs merge, format, ACM, write in that order; writeNode is the only node without a
    // successor.
    dagBuilder.addDependency(mergeNode,resultNode);
    dagBuilder.addDependency(resultNode,acmNode);
    dagBuilder.addDependency(acmNode,writeNode);


  }

}
