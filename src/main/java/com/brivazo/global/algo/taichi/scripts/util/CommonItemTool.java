/*
 * Collects one field's values from each item map, as strings, into either a set or an ordered
 * list. Missing values are skipped, and an empty input or key returns an immutable empty
 * collection.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *  从商品列表中提取指定字段值的工具类
 */
public class CommonItemTool {

    /**
     * toString makes Long 5 and String "5" the same entry. The empty result is
     * Collections.emptySet, so callers cannot add to it.
     */
    public static Set<String> getValueSet(List<Map<String, Object>> items, String key) {
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
            return Collections.emptySet();
        }
        Set<String> itemIds = new HashSet<>(items.size());
        for (Map<String, Object> item: items) {
            Object idVal = MapUtils.getObject(item, key);
            if (idVal != null) {
                itemIds.add(idVal.toString());
            }
        }
        return itemIds;
    }

    public static List<String> getValueList(List<Map<String, Object>> items, String key) {
        if (CollectionUtils.isEmpty(items) || StringUtils.isEmpty(key)) {
            return Collections.emptyList();
        }
        List<String> itemIds = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            Object idVal = MapUtils.getObject(items.get(i), key);
            // As in getValueSet, a missing value is skipped; unlike it, duplicates and order are kept.
            if (idVal != null) {
                itemIds.add(idVal.toString());
            }
        }
        return itemIds;
    }
}
