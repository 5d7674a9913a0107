/*
 * Recalls items resembling the item named by the request parameter stickyId. It first reads that
 * item's title, product word and CLIP text and image features, then builds a recall query from the
 * cleaned title and product, passing the user's cached history items. Results are deduplicated and
 * tagged with pm code "202" and price tags. When the source item was found, they are reordered by
 * similarity to its text and image embeddings before being stored under output.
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

public class MoreLikeAllRecPolicy extends CommonOperatorSync {
	
	public String output;

	public MoreLikeAllRecPolicy(String output) {
		this.output = output;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		TaichiParam taichiParam = taichiContext.getTaichiParam();
		Long  stickyId = MapUtils.getLong(taichiParam.getParams(), "stickyId", 0L);
		// A missing stickyId or a stickyId of zero is rejected with IllegalArgumentException
		// rather than producing an empty list.
		if (stickyId == 0L) {
		    throw new IllegalArgumentException("stickyId is empty");
		}
		String[] fl = {"tradeItemId", "title", "algo_update_product", "clip_titleFeatures", "clip_imageFeatures"};
		SearchRequest itemDetailQuery = EsItemSearchTool.oneItemDetailQuery(taichiContext, String.valueOf(stickyId), fl);
		List<Map<String, Object>> tradeItemIdInfo = EsTool.search(taichiContext, itemDetailQuery);
		// If the source item is not found, title stays "dress" and product stays empty, and the
		// embedding sort below is skipped.
		String title = "dress";
		String product = "";

		if (CollectionUtils.isNotEmpty(tradeItemIdInfo)) {
			// Only the first hit is used, and its title must be present for the cleaner to work on
			// it.
			title = (String) tradeItemIdInfo.get(0).get("title");
            title = QueryReWriteTool.algoTitleCleaner(title);
			product = (String) tradeItemIdInfo.get(0).get("algo_update_product");;
		}

		List<String> historyItems = CacheTool.getHistoryItemId(taichiContext);
		SearchRequest moreLikeRecallQuery = EsItemSearchTool.moreLikeAllRecallQuery(taichiContext, historyItems, stickyId, title, product);
		List<Map<String, Object>> recItems = EsTool.search(taichiContext, moreLikeRecallQuery);

		// Duplicates are removed before tagging and sorting, so later steps see each item once.
		List<Map<String, Object>> finalResult = BizDataFormatTool.removeDuplicatedData(recItems);
		AcmTool.addAcmPmTag(finalResult, "202");
		BizDataFormatTool.addPriceTag(finalResult);

		//按clip 文本emb和图片emb 排序
		if(CollectionUtils.isNotEmpty(tradeItemIdInfo)) {
			// Missing features default to empty lists, which are passed to the sort as they are.
			List<Double> txt_emb = (List<Double>) MapUtils.getObject(tradeItemIdInfo.get(0), "clip_titleFeatures", new ArrayList<Double>());
			List<Double> img_emb = (List<Double>) MapUtils.getObject(tradeItemIdInfo.get(0), "clip_imageFeatures", new ArrayList<Double>());
			finalResult = EsItemSearchTool.imageAndTitleEmbSort(finalResult,txt_emb,img_emb);
		}

		taichiContext.putOperatorParam(output, finalResult);
	}

}
