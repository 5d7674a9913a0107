/*
 * Assembles the home_trending_rec_v1 scene's pipeline as a dependency graph with four root nodes:
 * a filter-cache read, a dislike read, and readers for the user's saved and clicked items. Twelve
 * recall nodes (five save-based, five click-based, one hot and one random) each wait on the cache
 * and dislike reads. The save-based and click-based recalls also wait on their own item reader.
 * One merge node takes every recall's output field name, plus the saved and clicked item and time
 * fields, and writes finalOutField. Scatter, result formatting, ACM tagging and the cache write
 * then follow as a fixed chain.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.GetClickItem;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.GetFollowItem;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeRandomTagPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.HomeHotRecPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.HomeTrendingMergeOperatorV2;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserClickI2IStep1Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserClickI2IStep2Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserClickI2IStep3Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserClickI2IStep4Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserClickI2IStep5Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserSaveI2IStep1Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserSaveI2IStep2Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserSaveI2IStep3Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserSaveI2IStep4Policy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations.UserSaveI2IStep5Policy;

/**
 * This class registers home_trending_rec_v1, while HomeTrendingDagV1 registers home_trending_rec.
 * The class suffix and the scene suffix do not match, so find a scene by its annotation, not by
 * the class name.
 */
@TaiChiTargetScene(scene = "home_trending_rec_v1", desc = "discard!! home_trending_rec auto generate")
public class HomeTrendingDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context,
                        DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        // Uses the "tradeItemId", "user" argument pair, which is the same pair cacheWrite is built
        // with.
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取", new FilterReadOperator("tradeItemId", "user"));
        // Has no predecessors. Each of the twelve recall nodes is made to depend on it below.
        NormalDagNode<TaichiContext, TaichiResult> userDislikeRead = $("用户Dislike读取", new UserDisLikeItemOperator(100));

        // userSaveItem and userSaveTime appear again, unchanged, in the merge node's argument
        // list. A rename has to be made in both places.
        NormalDagNode<TaichiContext, TaichiResult> saveItem = $("save的商品", new GetFollowItem(5, "userSaveItem", "userSaveTime"));
        // Follows the same pattern as saveItem, using userClickItem and userClickTime. Only the
        // five click recalls depend on this node.
        NormalDagNode<TaichiContext, TaichiResult> clickItem = $("click的商品", new GetClickItem(5, "userClickItem", "userClickTime"));

        // save商品召回
        NormalDagNode<TaichiContext, TaichiResult> saveRecall1 = $("收藏召回1", new UserSaveI2IStep1Policy("saveData1", 10));
        // The save recalls differ only in step class and output field. Each saveDataN name must
        // match the corresponding entry passed to the merge constructor.
        NormalDagNode<TaichiContext, TaichiResult> saveRecall2 = $("收藏召回2", new UserSaveI2IStep2Policy("saveData2", 10));
        NormalDagNode<TaichiContext, TaichiResult> saveRecall3 = $("收藏召回3", new UserSaveI2IStep3Policy("saveData3", 10));
        NormalDagNode<TaichiContext, TaichiResult> saveRecall4 = $("收藏召回4", new UserSaveI2IStep4Policy("saveData4", 10));
        NormalDagNode<TaichiContext, TaichiResult> saveRecall5 = $("收藏召回5", new UserSaveI2IStep5Policy("saveData5", 10));

        // click商品召回
        NormalDagNode<TaichiContext, TaichiResult> clickRecall1 = $("点击召回1", new UserClickI2IStep1Policy("clickData1", 10));
        NormalDagNode<TaichiContext, TaichiResult> clickRecall2 = $("点击召回2", new UserClickI2IStep2Policy("clickData2", 10));
        NormalDagNode<TaichiContext, TaichiResult> clickRecall3 = $("点击召回3", new UserClickI2IStep3Policy("clickData3", 10));
        NormalDagNode<TaichiContext, TaichiResult> clickRecall4 = $("点击召回4", new UserClickI2IStep4Policy("clickData4", 10));
        NormalDagNode<TaichiContext, TaichiResult> clickRecall5 = $("点击召回5", new UserClickI2IStep5Policy("clickData5", 10));

        // hotRecall and randomRecall depend on neither item reader, only on the cache and dislike
        // reads.
        NormalDagNode<TaichiContext, TaichiResult> hotRecall = $("热门召回", new HomeHotRecPolicy("hotData"));
        NormalDagNode<TaichiContext, TaichiResult> randomRecall = $("随机召回", new HomeRandomTagPolicy("randomData"));

        // The merge is given field names, not node references. The twelve recall outputs come in
        // the order hot, save 1-5, click 1-5, random, followed by the save and click item/time
        // fields and then the output field. Its edges come only from the recall nodes, so it
        // follows saveItem and clickItem only indirectly, through the save and click recalls.
        NormalDagNode<TaichiContext, TaichiResult> merge = $("召回合并", new HomeTrendingMergeOperatorV2(
                "hotData", "saveData1", "saveData2", "saveData3","saveData4","saveData5",
                "clickData1", "clickData2", "clickData3","clickData4","clickData5",
                "randomData",
                "userSaveItem","userSaveTime",
                "userClickItem","userClickTime",
                "finalOutField",1.5f));
        // Takes its rules from saveScatterRule(), not the homeTrendingScatterRule() used by
        // HomeTrendingDagV1.
        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散",commonScatterOperator(ScatterRuleUtil.saveScatterRule()));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点", tradeItemIdAcmOperator());
        // 7 * 24 * 60 * 60 evaluates to 604800, seven times the 86400 used by the sidebar graph's
        // cache write.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回", new FilterWriteOperator(7 * 24 * 60 * 60, 3000, "tradeItemId", "user"));

        // 缓存读取
        builder.addDependency(cacheRead, clickRecall1);
        // cacheRead fans out to all twelve recall nodes. A new recall node needs an edge here,
        // another from userDislikeRead and one into merge to be ordered like the rest.
        builder.addDependency(cacheRead, clickRecall2);
        builder.addDependency(cacheRead, clickRecall3);
        builder.addDependency(cacheRead, clickRecall4);
        builder.addDependency(cacheRead, clickRecall5);
        builder.addDependency(cacheRead, randomRecall);
        builder.addDependency(cacheRead, saveRecall1);
        builder.addDependency(cacheRead, saveRecall2);
        builder.addDependency(cacheRead, saveRecall3);
        builder.addDependency(cacheRead, saveRecall4);
        builder.addDependency(cacheRead, saveRecall5);
        builder.addDependency(cacheRead, hotRecall);
        // 用户dislike读取
        builder.addDependency(userDislikeRead, clickRecall1);
        builder.addDependency(userDislikeRead, clickRecall2);
        builder.addDependency(userDislikeRead, clickRecall3);
        builder.addDependency(userDislikeRead, clickRecall4);
        builder.addDependency(userDislikeRead, clickRecall5);
        builder.addDependency(userDislikeRead, randomRecall);
        builder.addDependency(userDislikeRead, saveRecall1);
        builder.addDependency(userDislikeRead, saveRecall2);
        builder.addDependency(userDislikeRead, saveRecall3);
        builder.addDependency(userDislikeRead, saveRecall4);
        builder.addDependency(userDislikeRead, saveRecall5);
        builder.addDependency(userDislikeRead, hotRecall);
        // 用户save商品
        builder.addDependency(saveItem, saveRecall1);
        // Only the five save recalls hang off saveItem. If one of these edges is dropped, that
        // recall is no longer ordered after the saved-item read.
        builder.addDependency(saveItem, saveRecall2);
        builder.addDependency(saveItem, saveRecall3);
        builder.addDependency(saveItem, saveRecall4);
        builder.addDependency(saveItem, saveRecall5);

        // 用户click商品
        builder.addDependency(clickItem, clickRecall1);
        builder.addDependency(clickItem, clickRecall2);
        builder.addDependency(clickItem, clickRecall3);
        builder.addDependency(clickItem, clickRecall4);
        builder.addDependency(clickItem, clickRecall5);

        // merge has twelve predecessors, one for each recall node, so it is ordered after every
        // recall.
        builder.addDependency(clickRecall1, merge);
        builder.addDependency(clickRecall2, merge);
        builder.addDependency(clickRecall3, merge);
        builder.addDependency(clickRecall4, merge);
        builder.addDependency(clickRecall5, merge);
        builder.addDependency(randomRecall, merge);
        builder.addDependency(saveRecall1, merge);
        builder.addDependency(saveRecall2, merge);
        builder.addDependency(saveRecall3, merge);
        builder.addDependency(saveRecall4, merge);
        builder.addDependency(saveRecall5, merge);
        builder.addDependency(hotRecall, merge);

        // From the merge onward, each node waits on the one before it: scatter, result formatting,
        // ACM tagging, cache write.
        builder.addDependency(merge, scatter);
        builder.addDependency(scatter, result);
        builder.addDependency(result, acmProcess);
        builder.addDependency(acmProcess, cacheWrite);
    }

}
