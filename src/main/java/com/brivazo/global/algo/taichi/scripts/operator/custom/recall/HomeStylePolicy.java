/*
 * Recalls items that match the user's style when an earlier step has set styleFlag or albumFlag,
 * and stores the tagged hits under output. The query comes from EsItemSearchTool.styleQuery, given
 * the list of earlier and disliked items to exclude.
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
 * homefeed 风格召回策略
 * 流程:
 * <p>
 * 1.获取用户风格标记
 * 2.召回风格匹配item
 */
public class HomeStylePolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(HomeStylePolicy.class);

    public String output;

    public HomeStylePolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // Built before the flag check, so the cache and dislike lookups run even when the policy
        // exits early.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        // Both flags must already be in the context as Booleans, since the cast unboxes them
        // directly.
        boolean flag = (Boolean) taichiContext.getOperatorParam("styleFlag");
        boolean albumFlag = (Boolean) taichiContext.getOperatorParam("albumFlag");
        // With neither flag set, an empty list is published instead of running the search.
        if(!flag && !albumFlag){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        SearchRequest styleQuery = EsItemSearchTool.styleQuery(taichiContext, allFilterData);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, styleQuery);

        // Tags the hits with this policy's code, then adds price tags.
        AcmTool.addAcmPmTag(finalResult,"135");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);

    }

}
