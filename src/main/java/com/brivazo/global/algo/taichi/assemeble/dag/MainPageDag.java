/*
 * Builds the app_main_page graph, the widest in this package. It has three preparation nodes: a
 * cache read taking tradeItemId and user, a user dislike read, and a style-tab check. All three
 * must finish before any of the four recall policies starts, because every recall depends on each
 * of them. The four recalls are given separate output keys, and a merge operator combines them
 * into finalOutField. That result then passes through basic scattering, formatting, ACM tagging
 * and a cache write.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.HomePolicyMergeOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.StyleVerifyOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeClickI2IPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeRandomTagPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeStylePolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.HomeWeightRecPolicy;

@TaiChiTargetScene(scene = "app_main_page", desc = "app_main_page auto generate")
public class MainPageDag extends AbstractDag {

    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> builder) {

        // The cache read takes tradeItemId and user, the same pair the cache write at the end
        // receives, so keep the two in step when editing either one.
        NormalDagNode<TaichiContext, TaichiResult> cacheRead = $("缓存读取",
            new FilterReadOperator("tradeItemId", "user"));
        NormalDagNode<TaichiContext, TaichiResult> userDislikeRead = $("用户Dislike读取",
            new UserDisLikeItemOperator(100));
        // The style check is given six field names. Like the cache and dislike reads, it has no
        // upstream dependency of its own.
        NormalDagNode<TaichiContext, TaichiResult> StyleVerify = $("是否走风格tab",
            new StyleVerifyOperator("styleFlag", "sCidList", "sourceTagList", "albumFlag", "relatedSourceIds", "topItemIds"));

        // Each recall gets its own output key: clickData, randomData, weightData and styleData.
        // The merge operator below is constructed with these same names, so renaming one means
        // changing both places.
        NormalDagNode<TaichiContext, TaichiResult> clickRecall = $("点击召回",
            new HomeClickI2IPolicy("clickData"));
        NormalDagNode<TaichiContext, TaichiResult> randomRecall = $("随机召回",
            new HomeRandomTagPolicy("randomData"));
        NormalDagNode<TaichiContext, TaichiResult> weightRecall = $("运营加权召回",
            new HomeWeightRecPolicy("weightData"));
        NormalDagNode<TaichiContext, TaichiResult> styleRecall = $("风格或专辑召回",
            new HomeStylePolicy("styleData"));

        // The merge operator takes its input key names first and finalOutField last, and
        // finalOutField is the key the common downstream operators share across these scenes.
        NormalDagNode<TaichiContext, TaichiResult> merge = $("召回合并",
            new HomePolicyMergeOperator("clickData", "randomData", "weightData",
                "specifyData", "styleData", "finalOutField"));

        NormalDagNode<TaichiContext, TaichiResult> scatter = $("打散",
            commonScatterOperator(ScatterRuleUtil.basicScatterRule()));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化",
            commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acmProcess = $("ACM 打点",
            tradeItemIdAcmOperator());
        // The write operator gets 24 * 60 * 60, which evaluates to 86400, and 3000. The hot-word
        // scenes pass 1800 with 30 or 100 instead.
        NormalDagNode<TaichiContext, TaichiResult> cacheWrite = $("缓存写回",
            new FilterWriteOperator(24 * 60 * 60, 3000, "tradeItemId", "user"));

        // This call and the eleven that follow make each of the four recalls depend on each of the
        // three preparation nodes. Dropping one call would let that recall start before that
        // preparation node has finished.
        builder.addDependency(cacheRead, clickRecall);
        builder.addDependency(cacheRead, randomRecall);
        builder.addDependency(cacheRead, weightRecall);
        builder.addDependency(cacheRead, styleRecall);

        builder.addDependency(userDislikeRead, clickRecall);
        builder.addDependency(userDislikeRead, randomRecall);
        builder.addDependency(userDislikeRead, weightRecall);
        builder.addDependency(userDislikeRead, styleRecall);

        builder.addDependency(StyleVerify, clickRecall);
        builder.addDependency(StyleVerify, randomRecall);
        builder.addDependency(StyleVerify, weightRecall);
        builder.addDependency(StyleVerify, styleRecall);

        // Merge depends on all four recalls, so it runs only after the last of them completes.
        builder.addDependency(clickRecall, merge);
        builder.addDependency(randomRecall, merge);
        builder.addDependency(weightRecall, merge);
        builder.addDependency(styleRecall, merge);

        // From the merge onward, the graph is a single chain that ends in the cache write.
        builder.addDependency(merge, scatter);
        builder.addDependency(scatter, result);
        builder.addDependency(result, acmProcess);
        builder.addDependency(acmProcess, cacheWrite);
    }
}
