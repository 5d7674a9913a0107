/*
 * Recalls items by a random tag, excluding items already recommended or disliked, and stores the
 * tagged hits under output. The query itself comes from EsItemSearchTool.randomTagQuery; this
 * operator only supplies the exclusion list and post-processes the results.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * homefeed 随机标签召回策略
 * 过滤历史推荐和不喜欢的item后，按随机标签召回item
 */
public class HomeRandomTagPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(HomeRandomTagPolicy.class);

    public String output;

    public HomeRandomTagPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // The exclusions are earlier recommendations plus the user's dislikes.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        SearchRequest randomTagQuery = EsItemSearchTool.randomTagQuery(taichiContext, allFilterData);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, randomTagQuery);

        // Tags every hit with this policy's code, then adds price tags, before publishing; no
        // empty-result check is made here.
        AcmTool.addAcmPmTag(finalResult, "100");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);

    }

}
