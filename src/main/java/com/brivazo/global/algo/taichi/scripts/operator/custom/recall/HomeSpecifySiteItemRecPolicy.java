/*
 * Recalls items from a fixed set of site ids, excluding items already recommended or disliked, and
 * stores the tagged hits under output. EsItemSearchTool.SourceItemQuery builds the search from the
 * site list, the exclusion list and the request's row count. The results then get the policy code
 * and price tags.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;

/**
 * 特定站点的item召回模块
 *
 */
public class HomeSpecifySiteItemRecPolicy extends CommonOperatorSync {

    public String output;

    public HomeSpecifySiteItemRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // The exclusions are earlier recommendations plus the user's dislikes, the same as in the
        // other home policies.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        TaichiParam taichiParam = taichiContext.getTaichiParam();

        // The list is hard-coded and rebuilt on each call; changing which sites are recalled means
        // editing it here.
        List<Integer> siteIds = Arrays.asList(933,1397,145,3506,24,88,93,9847,172,262,473,3350,178,
                134,8672,167,161,1858,1827,531,1823,182,1241,4,528,1890,187,1861,1849,840,146,861,
                1213,7518,535,144,21,1696,1859,475,808,408,171,1152,537,1815,833,18,849,157,2973,
                142,857,1004,4157,4123,847,858,7509,872,724,8106,168,1006,938,7510,1842,545,1839,
                3508,259,1088,196,1148,644,456,323,1017,356,1166,429,249,339,1033,1830,252,921,
                677,242,1108,318,1143,543,916,280,3631,1850,3868,1293,860,961,3270,4395,711,363,
                1009,4448,1410,107,3624,1309,864,1808,186,8287,109,4409,7644);

        // The request's getRows value is passed as the result size, so the caller's page size
        // bounds this recall.
        SearchRequest SpecifySiteItemQuery = EsItemSearchTool.SourceItemQuery(taichiContext,
                siteIds, allFilterData, taichiParam.getRows());

        List<Map<String, Object>> finalResult = EsTool.search(taichiContext,SpecifySiteItemQuery);

        // Attaches the policy code to each hit before price tags are added and the list is
        // published.
        AcmTool.addAcmPmTag(finalResult,"134");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);

    }
}
