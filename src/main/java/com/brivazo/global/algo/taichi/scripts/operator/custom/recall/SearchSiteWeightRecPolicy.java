/*
 * Recalls items by site weight for requests that have no original query words; any request with
 * such words gets an empty list instead. Item ids from the cached history and items the user
 * disliked are passed to the site-weight query as its exclusion input. The results get the "101"
 * tag and price tags before being stored under the output name.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSiteWeightRecPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchSiteWeightRecPolicy.class);
    public String output;

    public SearchSiteWeightRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // The combined list of history and disliked item ids is built before the word check, so
        // the cache and dislike lookups run even when the policy then returns empty.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // This gate checks oriDistinctWordsList, while the random policy checks
        // withoutStopWordsList.
        if (StringUtils.isNotBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        SearchRequest siteWeightQuery = EsItemSearchTool.searchSiteWeightQuery(taichiContext, allFilterData);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, siteWeightQuery);
        AcmTool.addAcmPmTag(finalResult, "101");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
