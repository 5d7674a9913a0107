/*
 * Recalls items similar to one entry of the userItemInfo context list, picked by inputIdx. That
 * list holds maps shaped like those MergeUserSaveClickItems produces, with tradeItemId, title,
 * algo_update_product, sameCidProduct and recall_ratio. It searches item_search for items that
 * match the cleaned title or any related product word. History items, disliked items and the
 * source item itself are filtered out. The result size scales with the entry's recall_ratio, and
 * hits get pm tag "103" and price tags before being stored under outputField.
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
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class ItemWithWeightI2IPolicy extends CommonOperatorSync {
	public String outputField;
	public int similarSize = 10;   // 召回数量为similarSize * recall_ratio
	public int inputIdx = 0;       // 第inputIdx个最新点击/购买item
	public ItemWithWeightI2IPolicy(String outputField,  int similarSize,  int inputIdx) {
		this.outputField = outputField;
		this.similarSize = similarSize;
		this.inputIdx = inputIdx;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		List<Map<String, Object>> userItemInfo = (List<Map<String, Object>>) taichiContext
				.getOperatorParam("userItemInfo");
		// The condition (size - 1) < inputIdx means the index is past the end. For example, 3
		// entries with inputIdx 3 gives 2 < 3, so the operator stores an empty list instead of
		// calling get out of range.
		if (CollectionUtils.isEmpty(userItemInfo) || (userItemInfo.size() - 1) < inputIdx) {
			taichiContext.putOperatorParamWithEmptyList(outputField);
			return;
		}
		Map<String, Object> itemDetailMap = userItemInfo.get(inputIdx);
		String tradeItemId = MapUtils.getString(itemDetailMap, "tradeItemId", "");
		String title = MapUtils.getString(itemDetailMap, "title", "");
		title = QueryReWriteTool.algoTitleCleaner(title);
		String product = MapUtils.getString(itemDetailMap, "algo_update_product", "");

		// With neither a title nor a product word there is nothing to match on, so the operator
		// returns an empty result.
		if (title.equals("") && product.equals("")) {
			taichiContext.putOperatorParamWithEmptyList(outputField);
			return;
		}

		//1.构建过滤条件：历史推荐过的商品,不喜欢的商品,来源商品本身
		List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
		List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
		List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);
		// Adding the source item's own id keeps it out of its own similar-item results.
		// CollectionTool.combine must therefore return a mutable list.
		allFilterData.add(tradeItemId);

		//2.query部分
		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		// allQuery applies the shared clauses built from the exclusion list. The should clauses
		// added below score on top of them.
		finalQuery = EsItemSearchTool.allQuery(finalQuery, allFilterData);

		if (!title.equals("")) {
			// Title text matches origin_title at twice the weight of cid, and the whole clause is
			// boosted by 2.
			MultiMatchQueryBuilder titleQuery =  QueryBuilders.multiMatchQuery(title)
					.field("origin_title", 2.0f)
					.field("cid", 1.0f)
					.boost(2.0f);
			finalQuery.should(titleQuery);
		}
		if (!product.equals("")) {
			List<String> sameCidProducts = (List<String>) MapUtils.getObject(itemDetailMap, "sameCidProduct");
			// This matches any product word listed in the entry's sameCidProduct. The boost of 5
			// lets a product hit weigh more than a title hit.
			QueryBuilder productQuery =  QueryBuilders.termsQuery("algo_update_product.keyword", sameCidProducts).boost(5.0f);
			finalQuery.should(productQuery);
		}
		// Requiring at least one should clause stops the filter-only part from matching arbitrary
		// items.
		finalQuery.minimumShouldMatch(1);

		//3.召回数量
		int recallNum = (int) Math.round(similarSize *  Math.min(2, MapUtils.getDouble(itemDetailMap, "recall_ratio", 1.0)));

		//4.构建sourceBuilder
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
				.query(finalQuery)
				.from(0)
				.size(recallNum)
				.fetchSource(new String[]{"tradeItemId", "source", "algo_update_product", "discountPrice","logisticsArea", "clip_imageFeatures"}, null);
		SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"}).source(sourceBuilder);
		List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
		AcmTool.addAcmPmTag(finalResult, "103");
		BizDataFormatTool.addPriceTag(finalResult);

		taichiContext.putOperatorParam(outputField, finalResult);
	}

}
