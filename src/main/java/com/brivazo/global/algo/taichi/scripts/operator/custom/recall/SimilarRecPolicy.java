/*
 * Recalls items similar to a given item: execute looks up the item named by "stickyId", takes its
 * cid, title, algo tags and product, and searches for similar items. The hits are then
 * deduplicated, tagged "104" and stored under the output key. History item ids are passed to the
 * similarity query along with the item's own id.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;

public class SimilarRecPolicy extends CommonOperatorSync {

    public String output;

    /**
     * A regex character class matching one punctuation character, either ASCII or full-width, or a
     * newline.
     */
    public static final String regEx = "[\n`~!@#$%^&*()+=|{}':;',\\[\\]\\\\.<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’\"'。，·、？-]";

    public SimilarRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // MapUtils.getLong returns 0 when "stickyId" is missing or not numeric, so both cases end
        // in the exception below.
        Long stickyId =  MapUtils.getLong(taichiParam.getParams(), "stickyId", 0L);
        if (stickyId == 0) {
            throw new IllegalArgumentException("stickyId is empty");
        }
        // These are the only fields requested for the looked-up item.
        String[] fl = {"tradeItemId", "cid", "title", "algo_tags", "algo_update_product"};
        SearchRequest itemDetailQuery = EsItemSearchTool.oneItemDetailQuery(taichiContext, String.valueOf(stickyId), fl);
        List<Map<String, Object>> tradeItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
        List<String> algo_tags = new ArrayList<>();
        // These defaults stay in place when the lookup returns no rows; product then stays empty
        // and algo_tags stays an empty list.
        String cid = "shirt";
        String title = "shirt";
        String product = "";
        if (CollectionUtils.isNotEmpty(tradeItemIdInfo)) {
            // Only the first returned row is read, even if the lookup returns several.
            cid = (String)tradeItemIdInfo.get(0).get("cid");
            title = (String)tradeItemIdInfo.get(0).get("title");
            algo_tags = (List<String>)tradeItemIdInfo.get(0).get("algo_tags");
            // Only a title taken from the looked-up item is cleaned; the default title is used as
            // is.
            title = QueryReWriteTool.algoTitleCleaner(title);
            product = (String)tradeItemIdInfo.get(0).get("algo_update_product");
        }
        List<String> historyItems = CacheTool.getHistoryItemId(taichiContext);
        SearchRequest similarRecallByAlgoTagsQuery = EsItemSearchTool.similarRecallByAlgoTagsQuery(taichiContext, historyItems, stickyId, title, algo_tags, product);
        List<Map<String, Object>> recItems = EsTool.search(taichiContext, similarRecallByAlgoTagsQuery);
        // Duplicates are removed before tagging, so the tag is applied only to the rows that
        // remain.
        List<Map<String, Object>> finalResult = BizDataFormatTool.removeDuplicatedData(recItems);
        AcmTool.addAcmPmTag(finalResult, "104");
        taichiContext.putOperatorParam(this.output, finalResult);
    }
}
