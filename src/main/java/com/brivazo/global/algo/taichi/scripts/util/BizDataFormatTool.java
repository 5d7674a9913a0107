/*
 * Reshapes lists of item maps from behavior and ranking data. It builds clicked-id lists,
 * first-click times in seconds, and product mappings, and derives a recency boost per product from
 * the click times. It also adds a price bucket and removes duplicates, either by a title/cid/URL
 * mark or by one chosen field. Every method reads fields by name with defaults, so missing fields
 * turn into empty strings or zero rather than errors.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 部分业务数据格式化
 *
 */
public class BizDataFormatTool {

	/**
	 * Keeps first-seen order, skips blank ids and drops repeats. A null list throws
	 * NullPointerException in the loop.
	 */
	public static List<String> userClickItems(List<Map<String, Object>> data) {
		Set<String> itemSets = new HashSet<>();
		List<String> userClickItems = new ArrayList<>();
		for (Map<String, Object> doc : data) {
			String itemId = MapUtils.getString(doc, "itemId", "");
			if (StringUtils.isNotBlank(itemId) && (!itemSets.contains(itemId))) {
				userClickItems.add(itemId);
				itemSets.add(itemId);
			}
		}
		return userClickItems;
	}

	/**
	 * The casts throw ClassCastException if id is not a Long or title is not a String. A repeated
	 * id keeps the last title, and a missing id is stored under the null key.
	 */
	public static Map<Long, String> userSaveItems(List<Map<String, Object>> data) {
		Map<Long, String> userSaveItems = new HashMap<>();
		for (Map<String, Object> doc : data) {
			Long itemId = (Long) doc.get("id");
			String title = (String) doc.get("title");
			userSaveItems.put(itemId, title);
		}
		return userSaveItems;
	}

	/**
	 * Keeps the first timestamp seen for each itemId, converted from milliseconds to seconds. A
	 * missing ts stores 0, which productBoostsByTime treats as no recorded time.
	 */
	public static Map<String, Long> userClickItemTime(List<Map<String, Object>> data) {
		Map<String,Long> userClickItemTime = new HashMap<>();
		for (Map<String, Object> doc : data) {
			String itemId = MapUtils.getString(doc, "itemId", "");
			// 转为秒
			Long time = MapUtils.getLong(doc, "ts", 0L) / 1000;
			if (StringUtils.isNotBlank(itemId) && (!userClickItemTime.containsKey(itemId))) {
				userClickItemTime.put(itemId, time);
			}
		}
		return userClickItemTime;
	}

	/**
	 * Keyed by tradeItemId and valued by algo_update_product; empty products and the "-.NULL.-"
	 * marker are skipped. A later row with the same key overwrites an earlier one, and a missing
	 * tradeItemId uses the key "".
	 */
	public static Map<String, String> userClickProducts(List<Map<String, Object>> data) {
		Map<String,String> userClickProducts = new HashMap<>();
		for (Map<String, Object> doc : data) {
			String algo_update_product = MapUtils.getString(doc, "algo_update_product", "");
			String itemId = MapUtils.getString(doc, "tradeItemId", "");
			if (!StringUtils.equals(algo_update_product, "") && !StringUtils.equals(algo_update_product, "-.NULL.-") ) {
				userClickProducts.put(itemId, algo_update_product);
			}
		}
		return userClickProducts;
	}

	/**
	 * 商品点击历史boost计算 (根据距离当前的时间进行计算，近期点击历史的boost会较大)
	 * 暂定为 1/(1+log(t+1)) 以小时为计算单位
	 * @param data
	 * @param timeMap
	 * @return
	 */
	public static Map<String, Float> productBoostsByTime(List<Map<String, Object>> data, Map<String, Long> timeMap) {
		// The time map is looked up with each row's tradeItemId. When several rows share a
		// product, the product keeps the largest weight.
		Map<String, Float> productBoosts = new HashMap<>();
		// Milliseconds; divided by 1000 below to match the seconds in timeMap.
		Long currentTime = System.currentTimeMillis();
		for (Map<String, Object> doc : data) {
			String algo_update_product = MapUtils.getString(doc, "algo_update_product", "");
			String itemId = MapUtils.getString(doc, "tradeItemId", "");
			Long time = MapUtils.getLong(timeMap, itemId, 0L);
			// Integer division truncates to whole hours. Example: 5 hours ago gives 1 / (1 + ln 6)
			// ≈ 0.36, under one hour gives 1.0, and no recorded time gives 0. timeMap values are in
			// seconds, as userClickItemTime stores them.
			float weight = time > 0 ? (float) (1.0 / (1.0 + Math.log((currentTime/1000 - time)/3600 + 1))) : 0f;
			if (!StringUtils.equals(algo_update_product, "") && !StringUtils.equals(algo_update_product, "-.NULL.-")) {
				if (!productBoosts.containsKey(algo_update_product)) {
					productBoosts.put(algo_update_product, weight);
				} else {
					// 取多个同品算法结果中最大权重
					productBoosts.put(algo_update_product, Math.max(weight, productBoosts.get(algo_update_product)));
				}
			}
		}
		return productBoosts;
	}

	/**
	 * 算法 数据补充priceTag字段
	 */
	public static void addPriceTag(List<Map<String, Object>> data) {
		for (Map<String, Object> doc : data) {
 			// Integer division truncates, so a discountPrice of 125000 gives tag 12; a missing
 			// price gives 0.
 			int priceTag = MapUtils.getInteger(doc, "discountPrice", 0)/10000;
 			doc.put("priceTag", priceTag);
		}
	}

	/**
	 * 数据去重
	 * @return
	 */
	public static List<Map<String, Object>> removeDuplicatedData(List<Map<String, Object>> data) {
		// Keeps the first row for each mark, in order. A null or empty input returns a new empty
		// list.
		Set<String> deduplicateSet = new HashSet<>();
		List<Map<String, Object>> result = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(data)) {
			for (Map<String, Object> doc: data) {
				String itemMark = itemUniqueMark(doc);
				if(!deduplicateSet.contains(itemMark)) {
					deduplicateSet.add(itemMark);
					result.add(doc);
				}
			}
		}
		return result;
	}

    /**
     * 根据itemKey字段去重
     */
    public static List<Map<String, Object>> removeDuplicatedItem(List<Map<String, Object>> data, String itemKey) {
        // Rows missing the key all map to "", so only the first of them is kept.
        Set<String> deduplicateSet = new HashSet<>();
        List<Map<String, Object>> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(data)) {
            for (Map<String, Object> doc: data) {
                String itemId = MapUtils.getString(doc, itemKey, "");
                if (!deduplicateSet.contains(itemId)) {
                    deduplicateSet.add(itemId);
                    result.add(doc);
                }
            }
        }
        return result;
    }

	/**
	 * 	根据title、cid、itemUrl末段这三个字段联合生成去重标识
	 * @param itemInfo
	 * @return
	 */
	private static String itemUniqueMark(Map<String, Object> itemInfo) {
		// Every empty map yields "", so all empty maps count as one item.
		if (itemInfo.isEmpty()) {
			return "";
		}
		String title = MapUtils.getString(itemInfo, "title", "");
		String cid = MapUtils.getString(itemInfo, "cid", "");
		String itemUrl = MapUtils.getString(itemInfo, "itemUrl", "");
		String[] itemUrlArr = itemUrl.split("\\?")[0].split("/");
		itemUrl = itemUrlArr[itemUrlArr.length-1];
		// The three parts are joined with no separator, so marks compare only the combined text.
		return title + cid + itemUrl;
	}

	/**
	 *
	 * @param items  商品 tradeItemId
	 * @return
	 */
	public static Set<String> getDuplicateTradeItemsId(List<Map<String, Object>> items) {
		// Collapses repeated tradeItemId values into a set; rows lacking the field are skipped.
		return new HashSet<>(getTargetFields(items, "tradeItemId"));
	}


	/**
	 *
	 * @param items  商品 id
	 * @return
	 */
	public static Set<String> getDuplicateRankId(List<Map<String, Object>> items) {
		return new HashSet<>(getTargetFields(items, "id"));
	}


	/**
	 *
	 * @param items  商品 tradeItemId
	 * @return
	 */
	public static List<String> getTradeItemsId(List<Map<String, Object>> items) {
		return getTargetFields(items, "tradeItemId");
	}

	/**
	 * The cast is unchecked, so a value of another type only fails when the caller reads it as T.
	 * Null values are skipped. A null or empty list or key gives a new empty list.
	 */
	public static <T> List<T> getTargetFields(List<Map<String, Object>> items, String key) {
		if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
			return new ArrayList<>();
		}

		List<T> itemIds = new ArrayList<>(items.size());
		for (Map<String, Object> item: items) {
			Object idVal = MapUtils.getObject(item, key);
			if (idVal != null) {
				itemIds.add((T)idVal);
			}
		}

		return itemIds;
	}

}
