/*
 * Turns search tags from the request parameters into Elasticsearch filters, in steps that share
 * the params map. queryFilterProcess reads tagList and stores a filterMap from keys such as brand,
 * priceLt, priceGt, source and newQueryWords to lists of values. filterSplit reads such a map and
 * adds filter clauses to a bool query. queryOriFilterProcess separately takes the first non-empty
 * type-6 tag as the query text. Values keep their Java types inside the map, so the casts in
 * filterSplit depend on the types queryFilterProcess stores.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFilterTool {
    private static final Logger log = LoggerFactory.getLogger(SearchFilterTool.class);

    /**
     * Dispatches each tag on its integer type: 1 is a brand name, 2 gives explicit price bounds, 3
     * is a source id, and 7 is either a price range written with $ signs or replacement query
     * words. Other types are ignored. Each list grows by copying the old list and appending, so
     * repeated tags accumulate in order.
     */
    public static void queryFilterProcess(TaichiContext taichiContext) throws UnsupportedEncodingException {
        TaichiParam recParam = taichiContext.getTaichiParam();
        Map<String, List<Object>> results = new HashMap<>();
        // Without tagList, an empty filterMap is stored at once. The loop is then skipped, and the
        // same empty map is stored again at the end.
        if (!recParam.getParams().containsKey("tagList")) {
            recParam.getParams().put("filterMap", results);
        }
        List<Map<String, Object>> tagList = (List) recParam.getParams().get("tagList");
        String queryWords = "";
        if (recParam.getParams().containsKey("queryWords")) {
            queryWords = ((String) recParam.getParams().get("queryWords")).toLowerCase();
        }
        if (null != tagList && tagList.size() >= 1) {
            for (Map<String, Object> map : tagList) {
                Integer type = (Integer) map.get("type");
                switch (type) {
                    case 1: {
                        String brand = MapUtils.getString(map, "display", "");
                        if (StringUtils.isNotEmpty(brand)) {
                            List<Object> brandList = new ArrayList<>();
                            if (results.containsKey("brand")) {
                                brandList.addAll(results.get("brand"));
                            }
                            brandList.add(brand);
                            results.put("brand", brandList);
                        }
                        break;
                    }
                    case 2: {
                        // Missing bounds default to -1 and are still appended, so the two lists
                        // stay the same length. filterSplit treats non-positive bounds as absent.
                        Integer priceLt = MapUtils.getInteger(map, "lt", -1);
                        Integer priceGt = MapUtils.getInteger(map, "gt", -1);
                        List<Object> priceLtList = new ArrayList<>();
                        if (results.containsKey("priceLt")) {
                            priceLtList.addAll(results.get("priceLt"));
                        }
                        priceLtList.add(priceLt);
                        results.put("priceLt", priceLtList);
                        List<Object> priceGtList = new ArrayList<>();
                        if (results.containsKey("priceGt")) {
                            priceGtList.addAll(results.get("priceGt"));
                        }
                        priceGtList.add(priceGt);
                        results.put("priceGt", priceGtList);
                        break;
                    }
                    case 3: {
                        Long source = MapUtils.getLong(map, "source", -1L);
                        // Missing or non-positive source ids are dropped.
                        if (source > 0) {
                            List<Object> sourceList = new ArrayList<>();
                            if (results.containsKey("source"))
                                sourceList.addAll(results.get("source"));
                            sourceList.add(source);
                            results.put("source", sourceList);
                        }
                        break;
                    }
                    case 7: {
                        String newQuery = MapUtils.getString(map, "display", "");
                        if (StringUtils.contains(newQuery, "$")) {
                            // Splits on $ or -$ and keeps only tokens made of an optional sign
                            // followed by digits. For example, "$10-$50" splits to "", "10" and
                            // "50", and removing the empty token leaves two numbers.
                            List<String> temList = new ArrayList<>(Arrays.asList(newQuery.split("\\$|-\\$")));
                            Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");
                            temList.removeIf(item -> item == null || "".equals(item) || !pattern.matcher(item).matches());
                            // Only exactly two numbers form a range: the larger times 100 becomes
                            // priceLt and the smaller times 100 becomes priceGt, so "$10-$50"
                            // yields 5000 and 1000. These lists replace any bounds gathered from
                            // earlier tags rather than appending to them.
                            if (temList.size() == 2) {
                                List<Integer> temListNew = temList.stream().map(e -> Integer.valueOf(e)).collect(Collectors.toList());
                                List<Object> priceLtList = new ArrayList<>();
                                List<Object> priceGtList = new ArrayList<>();
                                priceLtList.add(Collections.max(temListNew) * 100);
                                results.put("priceLt", priceLtList);
                                priceGtList.add(Collections.min(temListNew) * 100);
                                results.put("priceGt", priceGtList);
                            }
                        } else if (StringUtils.isNotEmpty(newQuery)) {
                            List<Object> newQueryList = new ArrayList<>();
                            if (results.containsKey("newQueryWords")) {
                                newQueryList.addAll(results.get("newQueryWords"));
                            }
                            newQueryList.add(newQuery);
                            results.put("newQueryWords", newQueryList);
                            recParam.getParams().put("newQueryWords", newQuery);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        recParam.getParams().put("filterMap", results);
    }

    /**
     * Mutates and returns the given query. Every clause goes into filter context, so each added
     * clause must match and none affects scoring. Several brands or several sources therefore all
     * have to hold at once.
     */
    public static BoolQueryBuilder filterSplit(BoolQueryBuilder finalQuery, Map<String, List<Object>> filterMap) {
        List<Object> brandList = (List<Object>) MapUtils.getObject(filterMap, "brand", new ArrayList<>());
        if (!brandList.isEmpty()) {
            for (Object brand : brandList) {
                finalQuery.filter(QueryBuilders.termQuery("brand" + ".keyword", (String) brand));
            }
        }
        List<Object> priceLtList = (List<Object>) MapUtils.getObject(filterMap, "priceLt", new ArrayList<>());
        List<Object> priceGtList = (List<Object>) MapUtils.getObject(filterMap, "priceGt", new ArrayList<>());
        // Only the last entry of each price list is used, and the cast requires Integer values,
        // which is the type queryFilterProcess stores.
        Integer priceLt=-1;
        Integer priceGt=-1;
        if (!priceLtList.isEmpty()){
            priceLt = (int) priceLtList.get(priceLtList.size() - 1);
        }
        if (!priceGtList.isEmpty()){
            priceGt = (int) priceGtList.get(priceGtList.size() - 1);
        }
        // Bounds at or below zero are treated as absent. For example, priceLt 5000 with priceGt
        // 1000 gives discountPrice between 1000 and 5000 inclusive, while priceLt 5000 with
        // priceGt -1 gives only an upper bound.
        if (priceLt > 0 || priceGt > 0) {
            RangeQueryBuilder rangeQuery = QueryBuilders.rangeQuery("discountPrice");
            if (priceLt > 0 && priceGt > 0) {
                rangeQuery.gte(priceGt).lte(priceLt);
            } else if (priceLt > 0) {
                rangeQuery.lte(priceLt);
            } else {
                rangeQuery.gte(priceGt);
            }
            finalQuery.filter(rangeQuery);
        }
        List<Object> sourceList = (List<Object>) MapUtils.getObject(filterMap, "source", new ArrayList<>());
        if (!sourceList.isEmpty()) {
            for (Object source : sourceList) {
                // Entries must be Long values, and ids at or below zero add no clause.
                if ((long) source > 0) {
                    QueryBuilder sourceQuery = QueryBuilders.termQuery("source", source);
                    finalQuery.filter(sourceQuery);
                }
            }
        }
        List<Object> cidList = (List<Object>) MapUtils.getObject(filterMap, "cid", new ArrayList<>());
        if (!cidList.isEmpty()) {
            for (Object cid : cidList) {
                // cid values must likewise be positive Long values to filter on algo_relate_cid.
                if ((long) cid > 0) {
                    QueryBuilder cidQuery = QueryBuilders.termQuery("algo_relate_cid", cid);
                    finalQuery.filter(cidQuery);
                }
            }
        }
        List<Object> attributeList = (List<Object>) MapUtils.getObject(filterMap, "attribute", new ArrayList<>());
        if (!attributeList.isEmpty()) {
            for (Object attribute : attributeList) {
                if (StringUtils.isNotEmpty((String) attribute)) {
                    // An attribute passes when the title contains all of its terms or when
                    // algo_attribute matches it.
                    QueryBuilder attributeQueryTitle = QueryBuilders.matchQuery("title", attribute).operator(Operator.AND);
                    QueryBuilder attributeQueryAtt = QueryBuilders.matchQuery("algo_attribute", attribute);
                    BoolQueryBuilder attributeQuery = QueryBuilders.boolQuery().should(attributeQueryTitle).should(attributeQueryAtt).minimumShouldMatch(1);
                    finalQuery.filter(attributeQuery);
                }
            }
        }

        List<Object> newQueryWordsList = (List<Object>) MapUtils.getObject(filterMap, "newQueryWords", new ArrayList<>());
        if (!newQueryWordsList.isEmpty()) {
            for (Object newQueryWords : newQueryWordsList) {
                if (StringUtils.isNotEmpty((String) newQueryWords)) {
                    // Each phrase must match origin_title or cid; either match is enough.
                    QueryBuilder newQueryTitle = QueryBuilders.matchQuery("origin_title", newQueryWords);
                    QueryBuilder newQueryCid = QueryBuilders.matchQuery("cid", newQueryWords);
                    BoolQueryBuilder newQueryQuery = QueryBuilders.boolQuery().should(newQueryTitle).should(newQueryCid).minimumShouldMatch(1);
                    finalQuery.filter(newQueryQuery);
                }
            }
        }
        return finalQuery;
    }

    /**
     * Scans tags in order and stops at the first type-6 tag with a non-empty display, storing it
     * both as queryWords and as the context's uq. The type is parsed from its string form, so a
     * String "6" counts as well as an Integer. Any exception is logged at warn level, and params
     * keep whatever was written before it.
     */
    public static void queryOriFilterProcess(TaichiContext taichiContext) {
        try {
            TaichiParam recParam = taichiContext.getTaichiParam();
            List<Map<String, Object>> tagList = (List) recParam.getParams().get("tagList");
            if (CollectionUtils.isNotEmpty(tagList)) {
                for (Map<String, Object> map : tagList) {
                    Object type = map.get("type");
                    if (type != null) {
                        if (Integer.valueOf(type.toString()) == 6) {
                            String oriQuery = MapUtils.getString(map, "display", "");
                            if (StringUtils.isNotEmpty(oriQuery)) {
                                List<Object> queryList = new ArrayList<>();
                                queryList.add(oriQuery);
                                recParam.getParams().put("queryWords", oriQuery);
                                recParam.setUq(oriQuery);
                                return;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("queryOriFilterProcess error #{}", e);
        }
    }
}
