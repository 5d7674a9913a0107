/*
 * Merges the user's saved items and clicked items, both maps of item id to timestamp in seconds,
 * into a list of the size most recent items. Each item gets a title, a product word, a
 * recall_ratio weight and a list of related product words. Recency weights come from the time
 * since each event and are summed per product over the item details fetched from item_search.
 * Product words are then expanded through a keyword-relation search. Only the first item per
 * non-empty product is kept, and the list is written under outField.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class MergeUserSaveClickItems extends CommonOperatorSync {

	public String outField;
	public Integer size;

	public MergeUserSaveClickItems(Integer size, String outField) {
		this.outField = outField;
		this.size = size;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		//1.合并购买和点击，按照时间排好序
		Map<String, Long> userSavedInfo = (Map<String, Long>) taichiContext.getOperatorParam("userSaveItem");
		Map<String, Long> userClickInfo = (Map<String, Long>) taichiContext.getOperatorParam("userClickItem");
		Map<String, Long> allUserData = new HashMap<>();

		// Clicks are put after saves, so an item present in both keeps its click timestamp and
		// gets the click weight formula.
		allUserData.putAll(userSavedInfo);
		allUserData.putAll(userClickInfo);
		if (MapUtils.isEmpty(allUserData)) {
			taichiContext.putOperatorParamWithEmptyList(outField);
			return;
		}

		List<Map<String, Long>> finalUserData = sortMapByValueDesc(allUserData);
		// Keeps the size most recent entries. For example, size 5 with 3 entries keeps all 3.
		finalUserData = finalUserData.subList(0, Math.min(size, allUserData.size()));

		// 2.计算 权重
		List<String> itemIds = new ArrayList<>();
		Map<String, Double> itemWeight = new HashMap<>();
		Set<String> clickItems = userClickInfo.keySet();
		Long currentTime = System.currentTimeMillis() / 1000;

		// Each element of finalUserData holds exactly one entry, so the inner loop runs once and
		// addAll appends just that id, in recency order.
		for (Map<String, Long> mp : finalUserData) {
			for (String id : mp.keySet()) {
				Long time = mp.get(id);
				long timeDiff = Math.abs(currentTime - time);
				double weight;
				// Clicks decay with the natural log of hours + 1, and saves decay with log10,
				// which gives saves the larger weight. For an event 10 hours old: a click gets
				// 1/ln(11) ≈ 0.417 and a save gets 1/log10(11) ≈ 0.960. An event in the current
				// second gives log(1) = 0 and an infinite weight.
				if (CollectionUtils.isNotEmpty(clickItems) && clickItems.contains(id)) {
				    weight = 1.0 / (Math.log(timeDiff / 3600.0 + 1));
				} else {
					weight = 1.0 / (Math.log10(timeDiff / 3600.0 + 1));
				}
				itemWeight.put(id, weight);
				itemIds.addAll(mp.keySet());
			}
		}

		// 3.查询item_search获取title和product字段
		String[] fl = {"tradeItemId", "title", "algo_update_product"};
		// The ids query fetches documents by _id. Its size equals the number of ids, so every
		// match fits in one page.
		SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
				.query(QueryBuilders.idsQuery().addIds(itemIds.toArray(new String[0])))
				.from(0)
				.size(itemIds.size())  // 获取全量数据
				.fetchSource(fl, null);
		SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
		searchRequest.source(sourceBuilder);

		List<Map<String, Object>> itemDetailInfo = EsTool.search(taichiContext, searchRequest);

		Map<String, Double> finalProductsRatio = new HashMap<>();
		Map<String, String> itemTitle = new HashMap<>();
		Map<String, String> itemProduct = new HashMap<>();

		if (CollectionUtils.isNotEmpty(itemDetailInfo)) {
			for (Map<String, Object> mp : itemDetailInfo) {
				String itemId = MapUtils.getString(mp, "tradeItemId", "");
			    String title = MapUtils.getString(mp, "title", "");
				String product = MapUtils.getString(mp, "algo_update_product", "");
				// ratio is 1 plus the item's weight, and items sharing a product add up. For
				// example, weights 0.4 and 0.96 under one product give 1.4 + 1.96 = 3.36.
				double ratio = 1.0 + MapUtils.getDouble(itemWeight, itemId, 0.0);
				if (!title.equals("")) {
					itemTitle.put(itemId, title);
				}
				if (!product.equals("")) {
					itemProduct.put(itemId, product);
					finalProductsRatio.put(product,  ratio + finalProductsRatio.getOrDefault(product, 0.0));
				}
			}
		}

		// 4.增加cid_word 信息
		Set<String> finalProducts = finalProductsRatio.keySet();
		Map<String, List<String>> sameCidProducts = new HashMap<>();
		if (CollectionUtils.isNotEmpty(finalProducts)) {
			// One relation search covers all product words. Each hit maps its word to its
			// sameCidWords with the word itself appended.
			SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, Arrays.asList(finalProducts.toArray(new String[0])), 1);
			List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
			for (Map<String, Object> tmp : wordResult) {
				String word = MapUtils.getString(tmp, "word");
				List<String> sameCidWords = (List<String>) MapUtils.getObject(tmp, "sameCidWords", new ArrayList<>());
				sameCidWords.add(word);
				sameCidProducts.put(word, sameCidWords);
			}
		}

		// 5.构建 结果item detail信息
 		List<Map<String, Object>> resultItemInfo = new ArrayList<>();
		Set<String> hasProduct = new HashSet<>();

		// Iterating itemIds keeps recency order. After a product has been emitted, later items
		// with that product are skipped. Items with an empty product never enter hasProduct, so
		// all of them are kept.
		for (String id : itemIds) {
			String product = MapUtils.getString(itemProduct, id, "");
			if (CollectionUtils.isNotEmpty(hasProduct) && hasProduct.contains(product)) {
				continue;
			}
			Map<String, Object> tmp = new HashMap<>();
			tmp.put("tradeItemId", id);
			tmp.put("algo_update_product", product);
			tmp.put("title", MapUtils.getString(itemTitle, id, ""));
			// finalProductsRatio holds only non-empty products. Items with no product, or with no
			// details found, fall back to 1 plus their own weight.
			double recall_ratio = MapUtils.getDouble(finalProductsRatio, product, 1.0 + MapUtils.getDouble(itemWeight, id, 0.0));
			tmp.put("recall_ratio", recall_ratio);

			List<String> tmpProducts = new ArrayList<>();
			if (!product.equals("")) {
				// A product missing from the relation results falls back to a one-element list
				// holding itself.
				tmpProducts = MapUtils.getObject(sameCidProducts, product, Arrays.asList(product));
				hasProduct.add(product);
			}
			tmp.put("sameCidProduct", tmpProducts);
			resultItemInfo.add(tmp);
		}

		taichiContext.putOperatorParam(outField, resultItemInfo);
	}

	/**
	 * map值降序排序
	 */

	public <K, V extends Comparable<? super V>> List<Map<K, V>> sortMapByValueDesc(Map<K, V> map) {
		// Sorting by the negated compareTo gives descending values. Each entry is then wrapped in
		// its own single-entry map, so the order lives in the list, not in the maps.
		List<Map.Entry<K, V>> list = new ArrayList<>(map.entrySet());
		//根据比较函数重新排列
		Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				int compare = (o1.getValue()).compareTo(o2.getValue());
				return -compare;
			}
		});

		// 写入新的Map列表
		List<Map<K, V>> returnMap = new ArrayList<>();
		for (Map.Entry<K, V> entry : list) {
			Map<K, V> mp = new HashMap<>();
			mp.put(entry.getKey(), entry.getValue());
			returnMap.add(mp);
		}
		return returnMap;
	}
}
