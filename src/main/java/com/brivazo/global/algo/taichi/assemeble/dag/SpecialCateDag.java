/*
 * Builds the execution graph for the "special_category_rec" scene. There is no query stage: the
 * cache read and the dislike read are the only roots, and every recall node waits on both of them.
 * Five recall nodes (one top-item, two top-site variants and two category recalls) run
 * independently of each other and feed one merge node. The merge is then followed in a strict
 * chain by result formatting, ACM tagging and a cache write that takes the same key pair as the
 * read.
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
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSpecialCateOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSpecialCatePolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSpecialCateTopItemPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSpecialCateTopSitePolicy;

@TaiChiTargetScene(scene = "special_category_rec", desc = "special_category_rec auto generate")
public class SpecialCateDag extends AbstractDag
{
    /**
     * Builds the nodes with $ (label plus operator) and wires them with addDependency, with the
     * upstream node as the first argument. commonResultOperator and tradeItemIdAcmOperator are
     * inherited from AbstractDag.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> context, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder)
    {
        // The read is built with the ("tradeItemId", "user") argument pair, and cache_write below
        // is built with the same pair.
        NormalDagNode<TaichiContext, TaichiResult> cache_read = $("缓存读取", new FilterReadOperator("tradeItemId", "user"));
        NormalDagNode<TaichiContext, TaichiResult> user_dislike_read = $("用户Dislike读取",
                           new UserDisLikeItemOperator(100));
        // Five recall nodes follow with no edges among themselves, so no recall node waits on
        // another.
        NormalDagNode<TaichiContext, TaichiResult> top_item_recall = $("商品置顶召回", new SearchSpecialCateTopItemPolicy("topItemRecall"));
        // Both top-site nodes use one class and differ only in the "v1"/"v2" argument and their
        // output key.
        NormalDagNode<TaichiContext, TaichiResult> top_site_recall_v1 = $("网站置顶召回v1", new SearchSpecialCateTopSitePolicy("v1", "topSiteRecallV1"));
        NormalDagNode<TaichiContext, TaichiResult> top_site_recall_v2 = $("网站置顶召回v2", new SearchSpecialCateTopSitePolicy("v2", "topSiteRecallV2"));
        // yoyo and kendama share the policy class and the second argument "0"; only the first and
        // last strings differ.
        NormalDagNode<TaichiContext, TaichiResult> yoyo_recall = $("yoyo召回", new SearchSpecialCatePolicy("yoyo", "0", "yoyoRecall"));
        NormalDagNode<TaichiContext, TaichiResult> kendama_recall = $("kendama召回", new SearchSpecialCatePolicy("kendama", "0", "kendamaRecall"));
        NormalDagNode<TaichiContext, TaichiResult> mix_search_recall = $("结果合并", new MixSpecialCateOperator("finalOutField"));
        NormalDagNode<TaichiContext, TaichiResult> result = $("结果格式化", commonResultOperator());
        NormalDagNode<TaichiContext, TaichiResult> acm_process = $("ACM 打点", tradeItemIdAcmOperator());
        // The write receives two integer arguments ahead of the same ("tradeItemId", "user") pair
        // used by cache_read.
        NormalDagNode<TaichiContext, TaichiResult> cache_write = $("缓存写回",
                          new FilterWriteOperator(3600, 3000,
                                                  "tradeItemId", "user"));

        // Every recall node gets an edge from cache_read here and another from user_dislike_read
        // below, so no recall starts until both reads finish.
        dagBuilder.addDependency(cache_read, top_item_recall);
        dagBuilder.addDependency(cache_read, top_site_recall_v1);
        dagBuilder.addDependency(cache_read, top_site_recall_v2);
        dagBuilder.addDependency(cache_read, yoyo_recall);
        dagBuilder.addDependency(cache_read, kendama_recall);

        dagBuilder.addDependency(user_dislike_read, top_item_recall);
        dagBuilder.addDependency(user_dislike_read, top_site_recall_v1);
        dagBuilder.addDependency(user_dislike_read, top_site_recall_v2);
        dagBuilder.addDependency(user_dislike_read, yoyo_recall);
        dagBuilder.addDependency(user_dislike_read, kendama_recall);

        //合并
        dagBuilder.addDependency(top_item_recall, mix_search_recall);
        dagBuilder.addDependency(top_site_recall_v1, mix_search_recall);
        dagBuilder.addDependency(top_site_recall_v2, mix_search_recall);
        dagBuilder.addDependency(yoyo_recall, mix_search_recall);
        dagBuilder.addDependency(kendama_recall, mix_search_recall);
        // After the merge, result, acm_process and cache_write run strictly in that order.
        dagBuilder.addDependency(mix_search_recall, result);
        dagBuilder.addDependency(result, acm_process);
        dagBuilder.addDependency(acm_process, cache_write);
    }
}
