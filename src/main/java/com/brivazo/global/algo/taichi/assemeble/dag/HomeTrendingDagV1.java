/*
 * Assembles the home_trending_rec scene's pipeline as a dependency graph. Two root nodes read the
 * user's saved and clicked items, and a behaviour-merge node combines them into userItemInfo. Five
 * i2i recall nodes wait on that merge and also on the filter-cache read and the dislike read,
 * while the hot and hot-product recalls wait only on those two reads. All seven recalls feed one
 * merge node that writes finalOutField, followed by scatter, result formatting, ACM tagging and
 * the cache write as a chain.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.GetUserClickItems;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.GetUserSaveItems;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeHotProductsPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.ItemWithWeightI2IPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.MergeUserSaveClickItems;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.HomeHotRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.HomeTrendingMergeOperator;

/**
 * Registers the scene name without a suffix. HomeTrendingDag is the class that holds
 * home_trending_rec_v1.
 */
@TaiChiTargetScene(scene = "home_trending_rec", desc = "home_trending_rec auto generate")
public class HomeTrendingDagV1 extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context,
                        DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", new FilterReadOperator("tradeItemId", "user"));
        NormalDagNode<TaichiContext, TaichiResult> userDislikeRead = $("用户Dislike读取", new UserDisLikeItemOperator(100));

        // Unlike in HomeTrendingDag, the item readers here take only an output field, with no time
        // field. Neither one feeds a recall directly; both go through the behaviour-merge node.
        NormalDagNode<TaichiContext, TaichiResult> saveItem = $("用户save的商品", new GetUserSaveItems(5,
            "userSaveItem"));
        NormalDagNode<TaichiContext, TaichiResult> clickItem = $("用户click的商品", new GetUserClickItems(5,
            "userClickItem"));

        // 用户save和click商品信息合并
        NormalDagNode<TaichiContext, TaichiResult> mergeUserBehavior = $("用户save和click商品信息融合",
                new MergeUserSaveClickItems(5, "userItemInfo"));

        // 基于用户save和click商品的i2i召回
        NormalDagNode<TaichiContext, TaichiResult> i2iRecall1 = $("i2i召回结果1", new ItemWithWeightI2IPolicy("i2iData1", 8, 0));
        // The five i2i nodes share one policy class and the value 8. They differ in output field
        // and in a third argument that runs from 0 to 4, so recall N gets N - 1.
        NormalDagNode<TaichiContext, TaichiResult> i2iRecall2 = $("i2i召回结果2", new ItemWithWeightI2IPolicy("i2iData2", 8, 1));
        NormalDagNode<TaichiContext, TaichiResult> i2iRecall3 = $("i2i召回结果3", new ItemWithWeightI2IPolicy("i2iData3", 8, 2));
        NormalDagNode<TaichiContext, TaichiResult> i2iRecall4 = $("i2i召回结果4", new ItemWithWeightI2IPolicy("i2iData4", 8, 3));
        NormalDagNode<TaichiContext, TaichiResult> i2iRecall5 = $("i2i召回结果5", new ItemWithWeightI2IPolicy("i2iData5", 8, 4));

        // 热门召回
        NormalDagNode<TaichiContext, TaichiResult> hotRecall = $("热门召回", new HomeHotRecPolicy("hotData"));

        // 热点
        NormalDagNode<TaichiContext, TaichiResult> hotProductsRecall = $("热门产品词召回", new HomeHotProductsPolicy(
                "hotProductsData", 200));

        // 融合
        NormalDagNode<TaichiContext, TaichiResult> merge = $("召回合并", new HomeTrendingMergeOperator(
                "finalOutField", 5, 0.1, 0.2));

        // Uses homeTrendingScatterRule(), while HomeTrendingDag uses saveScatterRule().
        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散",commonScatterOperator(
        ScatterRuleUtil.homeTrendingScatterRule()));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点", tradeItemIdAcmOperator());
        // Uses the same arguments as HomeTrendingDag's cache write: 604800 (7 * 24 * 60 * 60),
        // 3000, and the tradeItemId/user pair that cacheRead is also given.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回", new FilterWriteOperator(7 * 24 * 60 * 60, 3000, "tradeItemId", "user"));

        // 缓存读取
        builder.addDependency(cacheRead, i2iRecall1);
        // cacheRead precedes all seven recall nodes.
        builder.addDependency(cacheRead, i2iRecall2);
        builder.addDependency(cacheRead, i2iRecall3);
        builder.addDependency(cacheRead, i2iRecall4);
        builder.addDependency(cacheRead, i2iRecall5);
        builder.addDependency(cacheRead, hotRecall);
        builder.addDependency(cacheRead, hotProductsRecall);

        // 用户dislike读取
        builder.addDependency(userDislikeRead, i2iRecall1);
        builder.addDependency(userDislikeRead, i2iRecall2);
        builder.addDependency(userDislikeRead, i2iRecall3);
        builder.addDependency(userDislikeRead, i2iRecall4);
        builder.addDependency(userDislikeRead, i2iRecall5);
        builder.addDependency(userDislikeRead, hotRecall);
        builder.addDependency(userDislikeRead, hotProductsRecall);


        // 用户save & click 商品信息融合
        builder.addDependency(saveItem, mergeUserBehavior);
        // mergeUserBehavior waits on both item readers, so it runs only after the saved and
        // clicked items have both been read.
        builder.addDependency(clickItem, mergeUserBehavior);

        // 召回 i2i召回依赖用户用户save & click 商品信息融合节点
        builder.addDependency(mergeUserBehavior, i2iRecall1);
        // These five edges order each i2i recall after the behaviour merge. The hot and
        // hot-product recalls have no such edge.
        builder.addDependency(mergeUserBehavior, i2iRecall2);
        builder.addDependency(mergeUserBehavior, i2iRecall3);
        builder.addDependency(mergeUserBehavior, i2iRecall4);
        builder.addDependency(mergeUserBehavior, i2iRecall5);

        // Unlike HomeTrendingDag's merge, this one is built without any input field names. It is
        // ordered after every recall only through these edges and the two below.
        builder.addDependency(i2iRecall1, merge);
        builder.addDependency(i2iRecall2, merge);
        builder.addDependency(i2iRecall3, merge);
        builder.addDependency(i2iRecall4, merge);
        builder.addDependency(i2iRecall5, merge);

        builder.addDependency(hotRecall, merge);
        builder.addDependency(hotProductsRecall, merge);

        builder.addDependency(merge, scatter);
        builder.addDependency(scatter, result);
        builder.addDependency(result, acmProcess);
        builder.addDependency(acmProcess, cacheWrite);
    }

}
