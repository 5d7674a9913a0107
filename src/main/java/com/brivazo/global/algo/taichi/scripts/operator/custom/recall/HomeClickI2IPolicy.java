/*
 * Recalls items similar to what the user recently clicked and stores the hit list under output.
 * execute chains three searches: up to 10 click records, then detail records of those clicked
 * items, then a similarity search weighted by productBoostsByTime. That weighting combines each
 * clicked item's details with its click time. Items already recommended or disliked are excluded
 * from the final search. Each early exit publishes an empty list, so downstream operators always
 * find output.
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
import com.brivazo.global.algo.taichi.scripts.util.EsUpsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * homefeed 点击召回策略
 * 流程:
 * <p>
 * 1.获取用户历史点击的item和点击时间
 * 2.通过查询es的item索引，拿到点击item的商品内容
 * 3.基于商品内容的相似召回
 */
public class HomeClickI2IPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(HomeClickI2IPolicy.class);

    /**
     * Number of similar items requested from the final search; the click lookup uses its own fixed
     * limit of 10.
     */
    public int size = 25;

    public String output;

    public HomeClickI2IPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        //检查用户身份
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A request without a user identity has no click history to read, so all searches are
        // skipped.
        boolean isUserIdentityLegal = taichiParam.hasIdentity();
        if (!isUserIdentityLegal) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> eid = new ArrayList<>(Arrays.asList("10000001"));
        SearchRequest userClickQuery = EsUpsTool.upsQuery(taichiContext, eid, 10);
        List<Map<String, Object>> clickedItemsInfo = EsTool.search(taichiContext, userClickQuery);

        if (CollectionUtils.isEmpty(clickedItemsInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // The ids feed the detail query and the times feed the boosts; both come from the same
        // click records.
        List<String> userClickItems = BizDataFormatTool.userClickItems(clickedItemsInfo);
        Map<String, Long> userClickItemTime = BizDataFormatTool.userClickItemTime(clickedItemsInfo);

        String[] fl = new String[]{"tradeItemId", "algo_update_product"};
        // Only clicked items that carry algo_update_product come back, since the boosts are built
        // from that field.
        String[] exists = new String[]{"algo_update_product"};
        SearchRequest userClickedItemDetailQuery = EsItemSearchTool.itemDetailQuery(taichiContext, userClickItems, fl, exists);
        List<Map<String, Object>> clickedItemDetailInfo = EsTool.search(taichiContext, userClickedItemDetailQuery);

        // Also reached when clicks exist but none of the clicked items has the product field.
        if (CollectionUtils.isEmpty(clickedItemDetailInfo)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        Map<String, Float> productBoosts = BizDataFormatTool.productBoostsByTime(clickedItemDetailInfo, userClickItemTime);

        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        // Exclusion list for the similarity search: earlier recommendations plus the user's
        // dislikes.
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);


        SearchRequest similarRecallByProductQuery = EsItemSearchTool.similarRecallByProductQuery(taichiContext, allFilterData, productBoosts, size);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, similarRecallByProductQuery);

        // Tags each hit with this policy's fixed code before price tags are added and the list is
        // published.
        AcmTool.addAcmPmTag(finalResult, "102");
        BizDataFormatTool.addPriceTag(finalResult);

        taichiContext.putOperatorParam(output, finalResult);

    }


}
