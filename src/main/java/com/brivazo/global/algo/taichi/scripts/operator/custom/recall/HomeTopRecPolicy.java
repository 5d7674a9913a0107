/*
 * Runs one item search for a home recall slot, but only when the operator parameter albumFlag is
 * true and topItemIds is non-empty; otherwise it stores an empty list under output. The search
 * excludes the user's cached history items and disliked items. Hits get pm tag "136" and a price
 * tag before being written to the context.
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

public class HomeTopRecPolicy extends CommonOperatorSync {
	private static final Logger log = LoggerFactory.getLogger(HomeTopRecPolicy.class);

	/**
	 * Context key that receives the result list. It is written on every path, as either the hits
	 * or an empty list.
	 */
	public String output;

	public HomeTopRecPolicy(String output) {
	    this.output = output;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
		List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
		List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);
		// The cast unboxes to a primitive boolean, so albumFlag must be set for this operator; a
		// null value would throw here.
		boolean albumFlag = (boolean) taichiContext.getOperatorParam("albumFlag");
		if (albumFlag) {
            List<String> topItemIds = (List<String>) taichiContext.getOperatorParam("topItemIds");
            // An empty topItemIds list ends the operator before any search is sent.
            if (topItemIds.isEmpty()) {
				taichiContext.putOperatorParamWithEmptyList(output);
				return;
			}
			// allFilterData, which is history plus dislikes, is handed to the query builder as the
			// list of items to filter out.
			SearchRequest homeTopQuery = EsItemSearchTool.homeTopQuery(taichiContext,allFilterData);
			List<Map<String, Object>> finalResult = EsTool.search(taichiContext, homeTopQuery);
			AcmTool.addAcmPmTag(finalResult, "136");
			BizDataFormatTool.addPriceTag(finalResult);
			taichiContext.putOperatorParam(output, finalResult);
		} else {
			taichiContext.putOperatorParamWithEmptyList(output);
		}
	}

}
