/*
 * Runs one weighted item search for a home recall slot with no flag or input check. It excludes
 * the user's cached history items and disliked items, tags each hit with pm code "101" and a price
 * tag, and writes the list under output.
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

public class HomeWeightRecPolicy extends CommonOperatorSync {
	private static final Logger log = LoggerFactory.getLogger(HomeWeightRecPolicy.class);

	public String output;

	public HomeWeightRecPolicy(String output) {
		this.output = output;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
		List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
		// The combined history and dislike list becomes the exclusion input for homeWeightQuery,
		// so it is built on every call, even when both parts are empty.
		List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);
		SearchRequest homeWeightQuery = EsItemSearchTool.homeWeightQuery(taichiContext,allFilterData);
		List<Map<String, Object>> finalResult = EsTool.search(taichiContext, homeWeightQuery);
		// The pm tag is added before the price tag; both mutate the hit maps in place before they
		// are stored.
		AcmTool.addAcmPmTag(finalResult, "101");
		BizDataFormatTool.addPriceTag(finalResult);
		taichiContext.putOperatorParam(output, finalResult);
	}

}
