/*
 * Copies, slices, randomly samples and concatenates lists. subListFromLeft, subListFromRight and
 * randomPick all end in subList, which checks bounds and returns the input itself when the range
 * covers the whole list.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 集合类工具方法
 *
 */

public class CollectionTool {

    /**
     * An n larger than the list size throws IllegalArgumentException.
     */
    public static <T> List<T> subListFromLeft(List<T> list, int n) {
        return subList(list, 0, n);
    }

    public static <T> List<T> subListFromRight(List<T> list, int n) {
        // Unlike the left version, an n larger than the size returns the whole list; a negative n
        // leads to the bounds check and throws.
        if (list == null || list.isEmpty() || list.size() < n) {
            return list;
        }
        return subList(list, list.size() - n, list.size());
    }

    public static <T> List<T> subList(List<T> list, int fromIndexInclude, int toIndexExclude) {
        if (list == null || list.isEmpty()) {
            return list;
        }

        if (fromIndexInclude < 0 || fromIndexInclude > toIndexExclude || toIndexExclude > list.size()) {
            throw new IllegalArgumentException();
        }

        final int newLength = toIndexExclude - fromIndexInclude;
        // A full range returns the same instance, not a copy.
        if (newLength >= list.size()) {
            return list;
        }

        List<T> newList = Lists.newArrayListWithExpectedSize(newLength);
        for (int i = fromIndexInclude; i < toIndexExclude; i++) {
            newList.add(list.get(i));
        }
        return newList;
    }


    // 部分 Fisher-Yates 洗牌：把随机选中的n个元素换到列表末尾后截取
    public static <T> List<T> randomPick(List<T> list, int n) {
        // When size ≤ n the list comes back unshuffled; otherwise the caller's list is reordered
        // in place.
        if (list == null || list.isEmpty() || list.size() <= n) {
            return list;
        }

        final int length = list.size();
        Random r = ThreadLocalRandom.current();
        for (int i = length - 1; i >= length - n; i--) {
            // nextInt(i + 1) picks from positions 0..i, so slot i gets one element chosen
            // uniformly from those not yet placed.
            Collections.swap(list, i, r.nextInt(i + 1));
        }
        return subListFromRight(list, n);
    }

    public static <T> List<T> combine(List<T> one, List<T> another){
        // A null list counts as empty, so two nulls give a new empty list.
        final int size = (one == null ? 0 : one.size()) + (another == null ? 0 : another.size());
        List<T> result = new ArrayList<>(size);

        if(one != null) {
            result.addAll(one);
        }

        if(another != null) {
            result.addAll(another);
        }

        return result;
    }
}
