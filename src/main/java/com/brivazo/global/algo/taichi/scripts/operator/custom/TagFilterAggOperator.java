/*
 * Builds filter suggestions for sources, brands, price ranges, cid values and attributes from
 * recall lists that earlier operators stored in the TaichiContext. execute takes the random list
 * alone, or merges the other lists in a fixed priority order while dropping repeated tradeItemId
 * values. It then counts the values of each field in flFields over the first recallNum items.
 * Source and brand counts are checked against Elasticsearch lookups built by verticalSiteQuery and
 * brandQuery, and prices become rounded thresholds through percentile and percentilePriceDeal.
 * resultMerge turns the per-field results into typed suggestion maps, which are stored under
 * output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.alibaba.fastjson.JSONArray;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Public fields act as settings read on every call; per-call data lives in locals and the
 * TaichiContext, so one instance carries nothing from one execute call to the next.
 */
public class TagFilterAggOperator extends CommonOperatorSync {

    /**
     * Context key under which execute stores the suggestion list, including the empty list written
     * when no recall list had items.
     */
    public String output;
    /**
     * Cap on merged recall items used for counting; because lists are merged by priority, earlier
     * lists fill it first.
     */
    public Integer recallNum = 5000;
    /**
     * Cap on collected source values that are counted, applied after recallNum, so the sources of
     * the highest-priority items are the ones counted.
     */
    public Integer sourceRecallNum = 2000;
    /**
     * Number of most frequent distinct values kept per counted field, taken before the source and
     * brand lookups.
     */
    public Integer topK = 15;
    /**
     * Fields are aggregated in this order: discountPrice gets price thresholds, and the other
     * fields get frequency counts.
     */
    String[] flFields = new String[]{"source", "brand", "discountPrice", "algo_relate_cid", "algo_attribute"};
    /**
     * Quantiles taken of the collected prices; they must be ascending, and the last one becomes
     * the top threshold.
     */
    public List<Double> PRICE_PERCENTILES = new ArrayList<Double>() {{
        add(0.3D);
        add(0.6D);
        add(0.9D);
        add(0.95D);
    }};

    public TagFilterAggOperator(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A source above zero skips source aggregation; when the key is missing the value falls
        // back to -1, so sources are aggregated.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // Each recall list is read under a fixed key; any of them may be absent, which
        // CollectionUtils.isNotEmpty treats the same as empty.
        List<Map<String, Object>> websiteMatchRecallRes = (List) taichiContext.getOperatorParam("sourceMatchData");
        List<Map<String, Object>> movieMatchRecallRes = (List) taichiContext.getOperatorParam("movieMatchData");
        List<Map<String, Object>> productWithCidMatchRecallRes = (List) taichiContext.getOperatorParam("productWithCidMatchData");
        List<Map<String, Object>> othersMatchRecallRes = (List) taichiContext.getOperatorParam("othersMatchData");
        List<Map<String, Object>> productMatchRecallRes = (List) taichiContext.getOperatorParam("productMatchData");
        List<Map<String, Object>> fullyMatchRecallRes = (List) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> withoutStopFullyMatchRecallRes = (List) taichiContext.getOperatorParam("withoutStopFullyMatchData");
        List<Map<String, Object>> allMatchRecallRes = (List) taichiContext.getOperatorParam("allMatchData");
        List<Map<String, Object>> cidMatchRecallRes = (List) taichiContext.getOperatorParam("cidMatchData");
        List<Map<String, Object>> cidForMoreMatchRecallRes = (List) taichiContext.getOperatorParam("cidForMoreMatchData");
        List<Map<String, Object>> softMatchRecallRes = (List) taichiContext.getOperatorParam("softMatchData");
        List<Map<String, Object>> randomRecallRes = (List) taichiContext.getOperatorParam("randomData");

        // results keeps items in priority order, and newResIds holds ids already taken, so an item
        // found by several recall paths stays only at its first position.
        List<Map<String, Object>> results = new ArrayList<>();
        Set<String> newResIds = new HashSet<>();
        // When random recall has items it is used alone and every other list is ignored.
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(randomRecallRes));
            results.addAll(randomRecallRes);
        } else {
            // The first list is taken whole; each later list is filtered against the ids gathered
            // so far before its own ids are added.
            if (CollectionUtils.isNotEmpty(websiteMatchRecallRes)) {
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(websiteMatchRecallRes));
                results.addAll(websiteMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(movieMatchRecallRes)) {
                // Items are matched on their tradeItemId value, so if earlier lists supplied ids
                // {1,2} and this list holds ids 2 and 3, only item 3 is appended.
                movieMatchRecallRes = movieMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(movieMatchRecallRes));
                results.addAll(movieMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(productWithCidMatchRecallRes)) {
                productWithCidMatchRecallRes = productWithCidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productWithCidMatchRecallRes));
                results.addAll(productWithCidMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(othersMatchRecallRes)) {
                othersMatchRecallRes = othersMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(othersMatchRecallRes));
                results.addAll(othersMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(productMatchRecallRes)) {
                productMatchRecallRes = productMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productMatchRecallRes));
                results.addAll(productMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(fullyMatchRecallRes)) {
                fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
                results.addAll(fullyMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(withoutStopFullyMatchRecallRes)) {
                withoutStopFullyMatchRecallRes = withoutStopFullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(withoutStopFullyMatchRecallRes));
                results.addAll(withoutStopFullyMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(allMatchRecallRes)) {
                allMatchRecallRes = allMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(allMatchRecallRes));
                results.addAll(allMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(cidMatchRecallRes)) {
                cidMatchRecallRes = cidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidMatchRecallRes));
                results.addAll(cidMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(cidForMoreMatchRecallRes)) {
                cidForMoreMatchRecallRes = cidForMoreMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidForMoreMatchRecallRes));
                results.addAll(cidForMoreMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(softMatchRecallRes)) {
                softMatchRecallRes = softMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(softMatchRecallRes));
                results.addAll(softMatchRecallRes);
            }
        }
        // 保留前recallNum个，减少计算量
        if (CollectionUtils.isEmpty(results)) {
            // An empty list is stored rather than nothing, so later reads of output still get a
            // list.
            taichiContext.putOperatorParam(this.output, new ArrayList<>());
            return;
        }
        // subList gives a view of the merged list, and only its first recallNum items, in priority
        // order, are counted.
        results = results.subList(0, Math.min(recallNum, results.size()));
        // 按照待聚合指标，进行聚合
        Map<String, Object> finalResult = new HashMap<>();
        for (String field : flFields) {
            if (field.equals("source") && source > 0)
                continue;
            List<Object> aggContent = new ArrayList<>();
            for (Map<String, Object> res : results) {
                Object v = MapUtils.getObject(res, field);
                if (v == null) continue;
                // ArrayList values are flattened so each element counts once per item; any other
                // non-null value counts as a single element.
                if (v instanceof ArrayList) {
                    aggContent.addAll((ArrayList<Object>) v);
                } else {
                    aggContent.add(v);
                }
            }
            // A field is aggregated only when more than 100 values were collected; otherwise it is
            // absent from finalResult and resultMerge builds no suggestion for it.
            if (CollectionUtils.isNotEmpty(aggContent) && aggContent.size() > 100) {
                // 针对价格字段，特殊处理
                if (field.equals("discountPrice")) {
                    // percentile re-parses the printed price values as Long before sorting them.
                    List<Double> priceRes = percentile((List) aggContent, PRICE_PERCENTILES);
                    double userMinPrice = 0.0D;
                    // The lower bound is the last priceGt entry among the user's filters, and it
                    // must be an Integer for the cast; with no filterMap or no priceGt it stays 0.
                    Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
                    if (MapUtils.isNotEmpty(filterMap)) {
                        List<Object> priceGtList = (List) MapUtils.getObject(filterMap, "priceGt", new ArrayList<>());
                        if (CollectionUtils.isNotEmpty(priceGtList)) {
                            userMinPrice = ((Integer) priceGtList.get(priceGtList.size() - 1)).doubleValue(); // 用户选择的最后一个priceGt
                        }
                    }
                    // An empty threshold list, returned when the prices span less than 5000 above
                    // the bound, means no price suggestion.
                    List<Double> normedPriceThr = percentilePriceDeal(priceRes, userMinPrice);
                    if (CollectionUtils.isNotEmpty(normedPriceThr)) {
                        finalResult.put(field, normedPriceThr);
                    }
                } else {
                    List<Map.Entry<Object, Long>> sortedRes;
                    // 针对站点字段，仅对topK站点进行取垂直站点
                    if (field.equals("source")) {
                        // Only the first sourceRecallNum source values, which come from the
                        // highest-priority items, are counted.
                        aggContent = aggContent.subList(0, Math.min(sourceRecallNum, aggContent.size()));
                    }
                    // groupingBy keys on equals, so the number 5 and the string "5" are counted as
                    // separate values.
                    Map<Object, Long> words = aggContent.stream()
                            .collect(Collectors.groupingBy(w -> w, Collectors.counting()));
                    sortedRes = sortByValueDesc(words);
                    // Keeps the topK most frequent values; for example, 40 distinct values with
                    // topK 15 leave 15.
                    sortedRes = sortedRes.subList(0, Math.min(topK, sortedRes.size()));

                    List<Map.Entry<Object, Long>> res = new ArrayList<>();
                    if (field.equals("source")) {
                        // Non-empty source keys are looked up, and a source counts as vertical
                        // when its returned record has a non-null baseLabels.
                        Set<Object> siteIds = getListKey(sortedRes);
                        List<Map<String, Object>> siteResult = EsTool.search(taichiContext, verticalSiteQuery(siteIds));
                        if (CollectionUtils.isNotEmpty(siteResult)) {
                            Set<Integer> verticalSites = new HashSet<>();
                            for (Map<String, Object> mp : siteResult) {
                                Object baseLabels = MapUtils.getObject(mp, "baseLabels");
                                if (baseLabels != null) {
                                    // The id read back must print as an integer, or
                                    // Integer.valueOf throws.
                                    verticalSites.add(Integer.valueOf(MapUtils.getObject(mp, "id").toString()));
                                }
                            }
                            if (CollectionUtils.isNotEmpty(verticalSites)) {
                                List<Map.Entry<Object, Long>> result1 = new ArrayList<>();
                                List<Map.Entry<Object, Long>> result2 = new ArrayList<>();
                                // Splits the top sources into vertical and other lists, each
                                // keeping count order, and appends the vertical ones first; counts
                                // A=30, B=20 (vertical), C=10 become B, A, C.
                                for (Map.Entry<Object, Long> mp : sortedRes) {
                                    Object key = mp.getKey();
                                    // Non-empty keys must be integer strings here, or
                                    // Integer.valueOf throws.
                                    if (!key.toString().isEmpty() && verticalSites.contains(Integer.valueOf(key.toString()))) {
                                        result1.add(mp);
                                    } else {
                                        result2.add(mp);
                                    }
                                }
                                if (CollectionUtils.isNotEmpty(result1)) {
                                    res.addAll(result1);
                                }
                                if (CollectionUtils.isNotEmpty(result2)) {
                                    res.addAll(result2);
                                }
                            }
                        }
                        // If the lookup returned nothing or found no vertical source, the plain
                        // count order is used.
                        if (CollectionUtils.isEmpty(res)) {
                            res = sortedRes;
                        }
                    } else if (field.equals("brand")) {
                        // 品牌字段，仅取唯一品牌词
                        Set<Object> brandIds = getListKey(sortedRes);
                        // Keeps only top values that match a returned word with wordType 3 and
                        // isValid 1, compared case-insensitively and in count order; with no
                        // matches an empty list is stored, so no brand is suggested.
                        List<Map<String, Object>> brandResult = EsTool.search(taichiContext, brandQuery(brandIds));
                        if (CollectionUtils.isNotEmpty(brandResult)) {
                            Set<String> brands = new HashSet<>();
                            for (Map<String, Object> mp : brandResult) {
                                Object word = MapUtils.getObject(mp, "word");
                                // Every returned record must carry word, because toString is
                                // called on it.
                                brands.add(word.toString().toLowerCase());
                            }
                            if (CollectionUtils.isNotEmpty(brands)) {
                                for (Map.Entry<Object, Long> mp : sortedRes) {
                                    Object key = mp.getKey();
                                    if (brands.contains(key.toString().toLowerCase()))
                                        res.add(mp);
                                }
                            }
                        }
                    } else {
                        // The remaining fields keep the plain topK count order.
                        res = sortedRes;
                    }
                    finalResult.put(field, res);
                }
            }
        }
        // resultMerge reads finalResult by field name, so the keys used here and there must stay
        // the same.
        List<Map<String, Object>> result = resultMerge(taichiContext, finalResult);
        taichiContext.putOperatorParam(this.output, result);
    }

    /**
     * Collects distinct keys for an Elasticsearch terms lookup and skips empty strings; a null or
     * empty input gives an empty set.
     */
    private static Set<Object> getListKey(List<Map.Entry<Object, Long>> input) {
        Set<Object> result = new HashSet<>();
        if (CollectionUtils.isEmpty(input)) return result;
        for (Map.Entry<Object, Long> mp : input) {
            Object key = mp.getKey();
            if (key instanceof String && key.equals("")) continue;
            result.add(key);
        }
        return result;
    }


    /**
     * Sorts entries by count, highest first; Collections.sort is stable, so tied counts keep the
     * HashMap's iteration order, which the counts do not define.
     */
    private static List<Map.Entry<Object, Long>> sortByValueDesc(Map<Object, Long> valueCounts) {
        List<Map.Entry<Object, Long>> list = new ArrayList<>(valueCounts.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Object, Long>>() {
            @Override
            public int compare(Map.Entry<Object, Long> o1, Map.Entry<Object, Long> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });
        return list;
    }


    /**
     * Picks a quantile without interpolation: the values are sorted and, for each p, the element
     * at floor(p*(n-1)) is taken. With 101 prices and p 0.95 the index is 95. The caller passes
     * more than 100 values, so the list is not empty here.
     */
    public List<Double> percentile(List<Integer> dataRes, List<Double> pList) {
        List<Double> res = new ArrayList<>();
        // The list is round-tripped through its printed form and fastjson to get Long values for
        // sorting.
        List<Long> data = JSONArray.parseArray(dataRes.toString(), Long.class);
        int n = data.size();
        Collections.sort(data);
        for (double p : pList) {
            double px = p * (n - 1);
            int i = (int) (Math.floor(px));
            res.add(data.get(i) * 1.0D);
        }
        return res;
    }

    /**
     * Turns price quantiles into rounded, strictly rising thresholds that start at userMinPrice,
     * and resultMerge pairs neighbours into ranges. Returns empty for fewer than two quantiles or
     * for a top quantile less than 5000 above the bound.
     */
    private List<Double> percentilePriceDeal(List<Double> percentiles, double userMinPrice) {
        List<Double> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(percentiles) || percentiles.size() == 1)
            return result;
        // 如果分位数相差较小，那么不设置价格滑条
        int size = percentiles.size();
        double maxPrice = percentiles.get(size - 1);
        if (maxPrice - userMinPrice < 5000)
            return result;

        // minBand is the narrowest gap between neighbouring thresholds, including the gap from
        // userMinPrice to the first quantile.
        double minBand = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double v1 = i == 0 ? userMinPrice : percentiles.get(i - 1);
            double v2 = percentiles.get(i);
            double tempBand = v2 - v1;
            if (tempBand < minBand)
                minBand = tempBand;
        }
        // avgBand sets the scale of the rounding unit, and minBand halves that unit when some gap
        // is narrower. Example: bound 0 and quantiles 20000, 60000, 150000, 230000 give avgBand
        // 76666.67 and minBand 20000, so the unit is 10000.
        double avgBand = (maxPrice - userMinPrice) / (size - 1);
        double minPriceSlice;
        if (avgBand >= 1000000) {
            minPriceSlice = 1000000;
            if (minBand < 1000000)
                minPriceSlice = 500000;
        } else if (avgBand >= 100000) {
            minPriceSlice = 100000;
            if (minBand < 100000) {
                minPriceSlice = 50000;
            }
        } else if (avgBand >= 10000) {
            minPriceSlice = 10000;
            if (minBand < 10000) {
                minPriceSlice = 5000;
            }
        } else {
            minPriceSlice = 5000;
        }
        // 调整
        result.add(userMinPrice);
        double base = userMinPrice;
        for (Double v : percentiles) {
            // Each quantile is rounded to the nearest multiple of the unit; the top quantile is
            // rounded up instead.
            double normedV = Math.round(v / minPriceSlice) * minPriceSlice;
            // 保留最大的价格分位数
            if (v == maxPrice) {
                normedV = Math.ceil(v / minPriceSlice) * minPriceSlice;
            }
            // 非0数字超过两位时，只保留前两位非0数字
            int allStrNum = String.valueOf((int) normedV).length();
            String notZeroStr = String.valueOf((int) normedV).replaceAll("0", "");
            if (!notZeroStr.equals("") && notZeroStr.length() > 2) {
                String numStr = String.valueOf((int) normedV);
                // indexOfAnyBut finds the first non-zero digit after the leading digit, and adding
                // 2 gives the length up to and including that digit.
                int keepLen = StringUtils.indexOfAnyBut(numStr.substring(1), "0") + 2;
                normedV = Double.parseDouble(numStr.substring(0, keepLen) + StringUtils.repeat("0", allStrNum - keepLen));
            }
            // A value is added only if it is above the last kept threshold, so quantiles that
            // round to the same value collapse; the example ends as 0, 20000, 60000, 150000,
            // 230000.
            if (normedV > base) {
                result.add(normedV);
                base = normedV;
            }
        }
        return result;
    }

    /**
     * Builds a lookup of word records whose normalized keyword is one of ids and that have
     * wordType 3 and isValid 1, fetching word and wordType, with size equal to the id count. ids
     * must hold only Strings, since they are copied into a String array.
     */
    public static SearchRequest brandQuery(Set<Object> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("word.keyword_normalize", ids.toArray(new String[0])))
                .must(QueryBuilders.termQuery("wordType", 3))
                .must(QueryBuilders.termQuery("isValid", 1));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"word", "wordType"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"new_item_word_info"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Builds a lookup of source records by id, fetching id and baseLabels, with size equal to the
     * id count; the terms clause sits in filter context, so no scoring is done.
     */
    public static SearchRequest verticalSiteQuery(Set<Object> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.termsQuery("id", ids.toArray()));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"id", "baseLabels"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"source_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Turns the aggregated fields into suggestion maps tagged by type: up to two sources (3), one
     * brand (1), three price ranges (2), six cid values (4) and ten attributes (5), in that order.
     * Values already in the request's filterMap are skipped, and a missing filterMap gives empty
     * lists here.
     */
    private List<Map<String, Object>> resultMerge(TaichiContext taichiContext, Map<String, Object> resultMap) {
        List<Map<String, Object>> result = new ArrayList<>();

        // source
        Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
        List<Object> oriSourceList = (List) MapUtils.getObject(filterMap, "source", new ArrayList<>());
        boolean flag = resultMap.containsKey("source");
        // Sources arrive with vertical ones first, so the two picked favour vertical sources
        // whenever the lookup found any.
        if (flag) {
            List<Map.Entry<Object, Long>> sourceRes = (List) resultMap.get("source");
            int returnNum = 0;
            for (Map.Entry<Object, Long> map : sourceRes) {
                String source = map.getKey().toString();
                // Already-selected sources are compared as Long, so the keys must be numeric
                // strings; an empty key is not suggested. At most two sources are suggested.
                if (source.isEmpty() || CollectionUtils.isNotEmpty(oriSourceList)
                        && oriSourceList.contains(Long.valueOf(source)))
                    continue;
                returnNum += 1;
                Map<String, Object> temp = new HashMap<>();
                temp.put("type", 3);
                temp.put("source", Long.valueOf(source));
                result.add(temp);
                if (returnNum >= 2)
                    break;
            }
        }
        // brand
        List<Object> brandList = (List) MapUtils.getObject(filterMap, "brand", new ArrayList<>());
        flag = resultMap.containsKey("brand");
        if (flag) {
            List<Map.Entry<Object, Long>> brandRes = (List) resultMap.get("brand");
            int returnNum = 0;
            for (Map.Entry<Object, Long> brandMap : brandRes) {
                String display = brandMap.getKey().toString();
                // Brands are compared trimmed against the user's chosen brands, but the untrimmed
                // value is returned, and only the first unchosen brand is suggested.
                if (StringUtils.isEmpty(display.trim())
                        || (CollectionUtils.isNotEmpty(brandList) && brandList.contains(display.trim())))
                    continue;
                returnNum += 1;
                Map<String, Object> temp = new HashMap<>();
                temp.put("type", 1);
                temp.put("display", display);
                result.add(temp);
                if (returnNum >= 1)
                    break;
            }
        }
        // discountPrice
        flag = resultMap.containsKey("discountPrice");
        if (flag) {
            List<Double> priceRes = (List) resultMap.get("discountPrice");
            int returnNum = 0;
            // Needs at least three thresholds; neighbouring thresholds become gt/lt pairs, so 0,
            // 20000, 60000, 150000, 230000 give 0–20000, 20000–60000 and 60000–150000, and the cap
            // of three drops the last range.
            if (CollectionUtils.isNotEmpty(priceRes) && priceRes.size() >= 3) {
                for (int i = 1; i < priceRes.size(); i++) {
                    double v1 = priceRes.get(i - 1);
                    double v2 = priceRes.get(i);
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", 2);
                    temp.put("gt", v1);
                    temp.put("lt", v2);
                    result.add(temp);
                    ++returnNum;
                    if (returnNum >= 3)
                        break;
                }
            }
        }

        // cid
        List<Object> oriCidList = (List) MapUtils.getObject(filterMap, "cid", new ArrayList<>());
        flag = resultMap.containsKey("algo_relate_cid");
        if (flag) {
            List<Map.Entry<Object, Long>> cidRes = (List) resultMap.get("algo_relate_cid");
            // Needs at least two cid entries. Each cid must be a numeric string for Long.valueOf,
            // and only cids counted more than 50 times are suggested, at most six.
            if (cidRes.size() >= 2) {
                int returnNum = 0;
                for (Map.Entry<Object, Long> map : cidRes) {
                    String cid = map.getKey().toString();
                    if (CollectionUtils.isNotEmpty(oriCidList) && oriCidList.contains(Long.valueOf(cid)))
                        continue;
                    Long itemCnt = map.getValue();
                    if (itemCnt <= 50) continue;
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", 4);
                    temp.put("cid", Long.valueOf(cid));
                    result.add(temp);
                    ++returnNum;
                    if (returnNum >= 6)
                        break;
                }
            }
        }
        // attribute
        List<Object> oriAttributeList = (List) MapUtils.getObject(filterMap, "attribute", new ArrayList<>());
        flag = resultMap.containsKey("algo_attribute");
        if (flag) {
            List<Map.Entry<Object, Long>> attributeRes = (List) resultMap.get("algo_attribute");
            if (CollectionUtils.isNotEmpty(attributeRes) && attributeRes.size() >= 2) {
                int returnNum = 0;
                for (Map.Entry<Object, Long> map : attributeRes) {
                    String disPlay = map.getKey().toString();
                    // Each space-separated token gets its first character upper-cased, so "red
                    // cotton" becomes "Red Cotton"; empty tokens from repeated spaces are kept,
                    // which preserves the spacing. This converted form is what is compared with
                    // the chosen attributes.
                    String[] tmp = disPlay.split(" ");
                    List<String> tmpList = new ArrayList<>();
                    for (String token : tmp) {
                        token = token.isEmpty() ? token : token.substring(0, 1).toUpperCase() + token.substring(1);
                        tmpList.add(token);
                    }
                    String disPlayUp = String.join(" ", tmpList);
                    if (CollectionUtils.isNotEmpty(oriAttributeList) && oriAttributeList.contains(disPlayUp))
                        continue;
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", 5);
                    temp.put("display", disPlayUp);
                    result.add(temp);
                    ++returnNum;
                    if (returnNum >= 10)
                        break;
                }
            }
        }
        // The list is empty when no field passed its thresholds, and the order of the sections
        // above sets the order of the suggestions.
        return result;
    }
}
