/*
 * Registers the DAG for the source_album_rec scene, which gathers items from six recall policies
 * and merges them in two stages. Three root nodes have no upstream edges: the cache read, the
 * dislike read and the style check. Every recall node depends on all three. Five recalls feed a
 * merge and then a scatter step, while the top recall skips both and joins only at the final
 * merge. The results are then formatted, passed through the ACM node and written back to the
 * cache.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.assemeble.util.ScatterRuleUtil;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterReadOperator;
import com.brivazo.global.algo.taichi.scripts.operator.common.FilterWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.HomeAlbumMergeOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.HomePolicyMergeOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.StyleVerifyOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeClickI2IPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeRandomTagPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeSpecifySiteItemRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeStylePolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeTopRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeWeightRecPolicy;

@TaiChiTargetScene(scene = "source_album_rec",desc = "source_album_rec auto generate")
public class SearchSourceAlbumRecDag extends AbstractDag{

    /**
     * 初始化，将DAG的节点和DAG结构进行定义标注
     * @param taiChiCtx
     * @param dagDefinition
     * @return void
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> taiChiCtx,
            DefaultDagBuilder<TaichiContext, TaichiResult> dagDefinition) {
        NormalDagNode<TaichiContext, TaichiResult> cacheRead, userDislikeRead, StyleVerify, clickRecall, randomRecall, weightRecall, specifyRecall, styleRecall,
                topRecall, merge,scatter,mergeAll, result, acmProcess, cacheWrite;

        // Unlike the two search DAGs, read and write here take tradeItemId and user as arguments.
        // The write node at the end repeats this pair with its own numeric arguments.
        cacheRead = $("缓存读取", new FilterReadOperator("tradeItemId", "user"));
        // 获取用户Dislike
        userDislikeRead = $("用户Dislike读取", new UserDisLikeItemOperator(100));
        // 判断是否走风格tab
        StyleVerify = $("是否走风格tab", new StyleVerifyOperator("styleFlag", "sCidList", "sourceTagList", "albumFlag", "relatedSourceIds", "topItemIds"));

        // Each recall policy is given its own output key. These keys reappear verbatim as the
        // first five arguments of the merge node, so renaming one means renaming it in both
        // places.
        clickRecall = $("点击召回", new HomeClickI2IPolicy("clickData"));
        randomRecall = $("随机召回", new HomeRandomTagPolicy("randomData"));
        weightRecall = $("运营加权召回", new HomeWeightRecPolicy("weightData"));
        specifyRecall = $("特定站点召回", new HomeSpecifySiteItemRecPolicy("specifyData"));
        styleRecall = $("风格或专辑召回", new HomeStylePolicy("styleData"));
        merge = $("召回合并", new HomePolicyMergeOperator("clickData", "randomData", "weightData", "specifyData", "styleData", "finalOutField"));
        scatter = $("打散", commonScatterOperator(ScatterRuleUtil.basicScatterRule()));
        // 召回置顶商品
        topRecall = $("置顶商品召回", new HomeTopRecPolicy("topData"));
        // The final merge gets finalOutField, which is also the first merge's last argument,
        // together with topData from the top recall. It names finalOutField again as its last
        // argument, so that key is reused across both merge stages.
        mergeAll = $("所有结果合并", new HomeAlbumMergeOperator("finalOutField", "topData", "finalOutField"));

        result = $("结果格式化", commonResultOperator());
        // acmProcess ---> 数据打点
        acmProcess = $("ACM 打点", tradeItemIdAcmOperator());
        // cacheWrite ---> 缓存写回
        cacheWrite = $("缓存写回", new FilterWriteOperator(86400, 3000, "tradeItemId", "user"));

        // The next eighteen edges give every recall node, the top recall included, the same three
        // parents. None of the roots depend on each other, so no order between them is fixed here.
        dagDefinition.addDependency(cacheRead,clickRecall);
        dagDefinition.addDependency(cacheRead,randomRecall);
        dagDefinition.addDependency(cacheRead,weightRecall);
        dagDefinition.addDependency(cacheRead,specifyRecall);
        dagDefinition.addDependency(cacheRead,styleRecall);
        dagDefinition.addDependency(cacheRead,topRecall);

        dagDefinition.addDependency(userDislikeRead,clickRecall);
        dagDefinition.addDependency(userDislikeRead,randomRecall);
        dagDefinition.addDependency(userDislikeRead,weightRecall);
        dagDefinition.addDependency(userDislikeRead,specifyRecall);
        dagDefinition.addDependency(userDislikeRead,styleRecall);
        dagDefinition.addDependency(userDislikeRead,topRecall);

        dagDefinition.addDependency(StyleVerify,clickRecall);
        dagDefinition.addDependency(StyleVerify,randomRecall);
        dagDefinition.addDependency(StyleVerify,weightRecall);
        dagDefinition.addDependency(StyleVerify,specifyRecall);
        dagDefinition.addDependency(StyleVerify,styleRecall);
        dagDefinition.addDependency(StyleVerify,topRecall);

        // Only five recall nodes feed the first merge; topRecall is left out here and rejoins at
        // mergeAll.
        dagDefinition.addDependency(clickRecall,merge);
        dagDefinition.addDependency(randomRecall,merge);
        dagDefinition.addDependency(weightRecall,merge);
        dagDefinition.addDependency(specifyRecall,merge);
        dagDefinition.addDependency(styleRecall,merge);

        // The scatter node, built from the basic scatter rule, sits between the two merges. Only
        // the merged recall results pass through it, never the top recall output.
        dagDefinition.addDependency(merge,scatter);
        dagDefinition.addDependency(scatter,mergeAll);
        dagDefinition.addDependency(topRecall,mergeAll);

        dagDefinition.addDependency(mergeAll,result);
        // The ACM node sits after formatting and before the cache write, so what gets cached has
        // already passed through it.
        dagDefinition.addDependency(result,acmProcess);
        dagDefinition.addDependency(acmProcess,cacheWrite);
    }
}
