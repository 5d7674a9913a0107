/*
 * Assembles the app_bullet_sidebar scene's pipeline as a dependency graph of operator nodes. A
 * cache read feeds three independent recall nodes (tags, keyword and random), and one merge node
 * combines their outputs into finalOutField. The merged result then runs in a single chain through
 * result formatting, ACM tagging and a cache write.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSideBarOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.BulletSideBarKeywordPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.BulletSideBarRandomPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.BulletSideBarTagsPolicy;

@TaiChiTargetScene(scene = "app_bullet_sidebar", desc = "app_bullet_sidebar auto generate")
public class BulletSideBarDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context,
                        DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        // Built with the same "id" and "user" argument pair as cacheWrite below. Keep the two in
        // step when editing either one.
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", new FilterReadOperator("id", "user"));
        NormalDagNode<TaichiContext, TaichiResult> tagsRecall = $("tags词召回", new BulletSideBarTagsPolicy("tagsRecall"));
        NormalDagNode<TaichiContext, TaichiResult> keyWordRecall = $("关键词召回", new BulletSideBarKeywordPolicy("keyWordRecall"));
        NormalDagNode<TaichiContext, TaichiResult> randomRecall = $("随机召回", new BulletSideBarRandomPolicy("randomRecall"));

        NormalDagNode<TaichiContext, TaichiResult> mergeRecall = $("合并", new MixSideBarOperator("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点", tradeItemIdAcmOperator());
        // The first argument evaluates to 86400 (24 * 60 * 60). The home-trending graphs use seven
        // times that, 604800, and 3000 where this node passes 100.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回", new FilterWriteOperator(24 * 60 * 60, 100, "id", "user"));

        // 算子依赖, 下游依赖上游
        builder.addDependency(cacheRead,tagsRecall);
        // cacheRead is the only predecessor of each recall node, so the graph puts no order among
        // the three recalls.
        builder.addDependency(cacheRead,keyWordRecall);
        builder.addDependency(cacheRead,randomRecall);

        // mergeRecall has three predecessors and is ordered after all of them. If one of these
        // edges is dropped, that recall is no longer ordered before the merge.
        builder.addDependency(tagsRecall,mergeRecall);
        builder.addDependency(keyWordRecall,mergeRecall);
        builder.addDependency(randomRecall,mergeRecall);

        // Unlike the other scene graphs, there is no scatter node between the merge and result
        // formatting. The tail is a straight chain that ends in the cache write.
        builder.addDependency(mergeRecall,result);
        builder.addDependency(result,acmProcess);
        builder.addDependency(acmProcess,cacheWrite);
    }

}
