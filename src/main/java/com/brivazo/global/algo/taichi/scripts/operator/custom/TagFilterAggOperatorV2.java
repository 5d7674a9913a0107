/*
 * Builds filter suggestions for a search page from recall results that earlier operators left in
 * the TaichiContext. execute joins the recall lists, drops items whose tradeItemId was already
 * taken, and counts the values of a few fields over the first recallNum items. Source and brand
 * counts are checked against Elasticsearch, and prices become rounded band limits. resultMerge
 * then turns these counts, plus any similar-query rows, into typed suggestion maps, and the list
 * is stored back into the context under the output key. The tuning fields hold between calls, so
 * they act as defaults that callers may overwrite.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.alibaba.fastjson.JSONArray;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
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
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Synchronous operator: execute reads named recall lists from the context and writes one list of
 * suggestion maps under output; all count and size limits are public fields read during execute.
 */
public class TagFilterAggOperatorV2 extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(TagFilterAggOperatorV2.class);

    /**
     * Context key that execute writes its result under, both on the early empty return and at the
     * end.
     */
    public String output;
    /**
     * Cap on the merged, deduplicated recall list before counting; with the default, only the
     * first 500 items in priority order are counted.
     */
    public Integer recallNum = 500;
    /**
     * Cap on the flattened list of source values before they are counted, applied only to the
     * source field.
     */
    public Integer sourceRecallNum = 500; //源的召回数量
    /**
     * Number of most frequent values kept per counted field, before source reordering or brand
     * filtering.
     */
    public Integer topK = 10;

    /**
     * A source moves ahead of the others only if its count is strictly greater than this value.
     */
    public Long sourceCnt = 30L;
    /**
     * A brand is kept only if its count is at least this value, so a count of exactly 10 passes.
     */
    public Long brandCnt = 10L;
    private static final String INDEX_WEBSITE_SEARCH = "source_search";

    /**
     * Fields counted in execute, in this order; the order matters because the minimum-count
     * threshold carries over from one field to the next.
     */
    String[] flFields = new String[]{"source", "brand", "discountPrice", "algo_update_product", "algo_attribute"};
    /**
     * Probabilities passed to percentile for discountPrice; they must ascend, since
     * percentilePriceDeal treats the last value as the maximum and measures gaps between
     * neighbours.
     */
    public List<Double> PRICE_PERCENTILES = new ArrayList<Double>() {{
        add(0.3);
        add(0.6);
        add(0.9);
        add(0.95);
    }};

    public TagFilterAggOperatorV2(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // The request params supply filterMap, queryWords and source, which are read later here
        // and in resultMerge.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer sourceId = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        //召回
        List<Map<String, Object>> websiteMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("sourceProductMatchData");
        List<Map<String, Object>> cidMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("cidMatchData");
        List<Map<String, Object>> othersMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("othersMatchData");
        List<Map<String, Object>> fullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> nerDropMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("nerMatchData");
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomData");
        List<Map<String, Object>> similarQueryRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("similarQueryData");
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // Maps lemmatised query words to the original words; resultMerge uses it to swap the
        // user's query for its rewritten form.
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());
        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        List<String> productWordsList = MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        // Product words joined by spaces; only verticalSiteV1Query reads them, to match site tags.
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String query = (String) MapUtils.getObject(preResultMap, "newQueryWords", "");
        List<Map<String, Object>> results = new ArrayList<>();
        // Ids of items already taken; each later recall list drops entries whose tradeItemId is in
        // here, so earlier lists win.
        Set<String> newResIds = new HashSet<>();
        //随机召回的filter字段还在的话就直接使用
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(randomRecallRes));
            results.addAll(randomRecallRes);
        } else {
            // Lists are merged in fixed priority: website match, category match, others, fully
            // matched, then NER-dropped. Each one is filtered against the ids taken so far before
            // its own ids are added.
            if (CollectionUtils.isNotEmpty(websiteMatchRecallRes)) {
                websiteMatchRecallRes = websiteMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(websiteMatchRecallRes));
                results.addAll(websiteMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(cidMatchRecallRes)) {
                cidMatchRecallRes = cidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidMatchRecallRes));
                results.addAll(cidMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(othersMatchRecallRes)) {
                othersMatchRecallRes = othersMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(othersMatchRecallRes));
                results.addAll(othersMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(fullyMatchRecallRes)) {
                fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
                results.addAll(fullyMatchRecallRes);
            }
            if (CollectionUtils.isNotEmpty(nerDropMatchRecallRes)) {
                nerDropMatchRecallRes = nerDropMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(nerDropMatchRecallRes));
                results.addAll(nerDropMatchRecallRes);
            }
        }
        // With no recall at all, an empty list is still written, so later operators find the key.
        if (CollectionUtils.isEmpty(results)) {
            taichiContext.putOperatorParam(output, new ArrayList<>());
            return;
        }

        //取前recallNum条召回做聚合
        results = results.subList(0, Math.min(recallNum, results.size()));
        //字段加总
        Map<String, Object> finalResult = new HashMap<>();
        // Minimum number of collected values a field needs. It is never reset, so with the current
        // field order source needs 100, brand, discountPrice and algo_update_product need 50, and
        // algo_attribute needs 10.
        int thresh = 100;
        for (String field : flFields) {
            if (field.equals("algo_attribute")) {
                thresh = 10;
            }
            if (field.equals("brand")) {
                thresh = 50;
            }
            List<Object> aggContent = new ArrayList<>();
            for (Map<String, Object> res : results) {
                Object v = MapUtils.getObject(res, field);
                if (v == null)
                    continue;
                // A non-empty list value is flattened into single values. An empty list is added
                // as one element, which is why resultMerge skips the attribute shown as "[]".
                if (v instanceof ArrayList && ((ArrayList) v).size() >= 1) {
                    aggContent.addAll((ArrayList) v);
                } else {
                    aggContent.add(v);
                }
            }
            if (CollectionUtils.isEmpty(aggContent))
                continue;
            // A field with too few values is left out of finalResult, and resultMerge then makes
            // no suggestions for it.
            if (aggContent.size() < thresh) //数量不足阈值则跳过
                continue;
            if (field.equals("discountPrice")) {
                // Prices are read as integers by percentile; the result is one value per entry in
                // PRICE_PERCENTILES, in ascending order.
                List<Double> priceRes = percentile((List<Integer>) (List) aggContent, PRICE_PERCENTILES);
                /** 以用户输入的最低价作为价格区间起点 **/
                double userMinPrice = 0;
                // When the request's filter has priceGt values, the last one becomes the start of
                // the price bands instead of zero.
                Map<String,List<Object>> filterMap = (Map<String,List<Object>>)taichiContext.getTaichiParam().getParams().get("filterMap");
                if(MapUtils.isNotEmpty(filterMap)){
                    List<Object> priceGtList = (List<Object>)MapUtils.getObject(filterMap,"priceGt",new ArrayList<>());
                    if(CollectionUtils.isNotEmpty(priceGtList)){
                        userMinPrice = (int)priceGtList.get(priceGtList.size() - 1);
                    }
                }
                // The rounded band limits are stored only if not empty; percentilePriceDeal
                // returns empty when the price span is too small.
                List<Double> normedPriceThr = percentilePriceDeal(priceRes,userMinPrice);
                if(CollectionUtils.isNotEmpty(normedPriceThr)){
                    finalResult.put(field,normedPriceThr);
                }
            } else {
                if (field.equals("source")) {
                    // The cut is taken from the flattened values in merge order, so sources of
                    // high-priority items are counted first.
                    aggContent = aggContent.subList(0, Math.min(sourceRecallNum, aggContent.size())); // 源取sourceRecallNum条召回
                }
                // Counts how often each distinct value occurs; values are compared by equals, so
                // the same word in a different case counts as a separate value.
                Map<Object, Long> words = aggContent.stream().collect(Collectors.groupingBy(w -> w, Collectors.counting()));
                // Sorted by count, highest first, then cut to topK entries.
                List<Map.Entry<Object, Long>> sortedRes = sortByValueDesc(words);//降序
                sortedRes = sortedRes.subList(0, Math.min(topK, sortedRes.size()));
                List<Map.Entry<Object, Long>> res = new ArrayList<>();
                if (field.equals("source")) {
                    // Empty-string keys are removed before the lookup, so they cannot enter the
                    // Elasticsearch id terms.
                    Set<Object> siteIds = getListKey(sortedRes);
                    //垂直源优先级较高，筛选下siteIds
                    List<Map<String, Object>> siteResultV1 = EsTool.search(taichiContext,verticalSiteV1Query(siteIds, productWords));
                    List<Map<String, Object>> siteResultV2 = EsTool.search(taichiContext,verticalSiteV2Query(siteIds));
                    if (CollectionUtils.isNotEmpty(siteResultV1) || CollectionUtils.isNotEmpty(siteResultV2)) {
                        Set<Integer> verticalSitesV1 = new HashSet<>();//源
                        Set<Integer> verticalSitesV2 = new HashSet<>();//源
                        for (Map<String, Object> mp : siteResultV1) {
                            // Ids are parsed to Integer so they match the parsed keys below; both
                            // sets may overlap, and V1 membership is checked first.
                            verticalSitesV1.add(Integer.valueOf(MapUtils.getObject(mp, "id").toString()));
                        }
                        for (Map<String, Object> mp : siteResultV2) {
                            verticalSitesV2.add(Integer.valueOf(MapUtils.getObject(mp, "id").toString()));
                        }
                        if (CollectionUtils.isNotEmpty(verticalSitesV1) || CollectionUtils.isNotEmpty(verticalSitesV2)) {
                            List<Map.Entry<Object, Long>> result1 = new ArrayList<>();
                            List<Map.Entry<Object, Long>> result2 = new ArrayList<>();
                            List<Map.Entry<Object, Long>> result3 = new ArrayList<>();
                            for (Map.Entry<Object, Long> mp : sortedRes) {
                                Object key = mp.getKey();
                                // Sources are put into three groups that keep count order inside
                                // each: V1 verticals above sourceCnt, then V2 verticals above
                                // sourceCnt, then all the rest. Keys are parsed as integers, so
                                // source values must be numeric strings. For example, if site 7
                                // counts 40 and is in V1, it leads even if site 3 counts 90 and is
                                // not a vertical.
                                if (!key.toString().isEmpty() && verticalSitesV1.contains(Integer.valueOf(key.toString())) && mp.getValue() > sourceCnt) {
                                    result1.add(mp);
                                } else if (!key.toString().isEmpty() && verticalSitesV2.contains(Integer.valueOf(key.toString())) && mp.getValue() > sourceCnt) {
                                    result2.add(mp);
                                } else {
                                    result3.add(mp);
                                }
                            }
                            if (CollectionUtils.isNotEmpty(result1)) {
                                res.addAll(result1);
                            }
                            if (CollectionUtils.isNotEmpty(result2)) {
                                res.addAll(result2);
                            }
                            if (CollectionUtils.isNotEmpty(result3)) {
                                res.addAll(result3);
                            }
                        }
                    }
                    // With no vertical hits, the plain count order is kept, so source suggestions
                    // never vanish because of the lookup.
                    if (CollectionUtils.isEmpty(res)) {
                        res = sortedRes;
                    }
                } else if (field.equals("brand")) {
                    // Brand candidates are looked up as valid brand words; unlike source, there is
                    // no fallback, so if none are found an empty list is stored.
                    Set<Object> brandIds = getListKey(sortedRes);
                    List<Map<String, Object>> brandResult = EsTool.search(taichiContext,brandQuery(brandIds));
                    if (CollectionUtils.isNotEmpty(brandResult)) {
                        Set<String> brands = new HashSet<>();
                        for (Map<String, Object> map : brandResult) {
                            String word = MapUtils.getString(map, "word", "");
                            if (StringUtils.isNotEmpty(word)) {
                                brands.add(word.toLowerCase());
                            }
                        }
                        if (CollectionUtils.isNotEmpty(brands)) {
                            for (Map.Entry<Object, Long> map : sortedRes) {
                                // Brand values are cast to String here, so the brand field must
                                // hold strings; the match ignores case.
                                String key = (String) map.getKey();
                                Long nums = map.getValue();
                                if (brands.contains(key.toLowerCase()) && nums >= brandCnt) {
                                    res.add(map);
                                }
                            }
                        }
                    }
                } else {
                    // algo_update_product and algo_attribute keep the top counts as they are.
                    res = sortedRes;
                }
                finalResult.put(field, res);
            }
        }
        // Similar-query rows skip the count threshold and are passed to resultMerge unchanged.
        if (CollectionUtils.isNotEmpty(similarQueryRecallRes)) {
            finalResult.put("similarQuery", similarQueryRecallRes);
        }
        //处理filter结果
        List<Map<String, Object>> result = resultMerge(taichiContext, finalResult ,queryMap);
        taichiContext.putOperatorParam(output, result);
    }

    /**
     * Collects the keys of counted entries for an Elasticsearch terms query, leaving out empty
     * strings; an empty or null input gives an empty set.
     */
    private static Set<Object> getListKey(List<Map.Entry<Object, Long>> input) {
        Set<Object> result = new HashSet<>();
        if (CollectionUtils.isEmpty(input)) {
            return result;
        }
        for (Map.Entry<Object, Long> mp : input) {
            Object key = mp.getKey();
            if (key instanceof String && key.equals("")) {
                continue;
            }
            result.add(key);
        }
        return result;
    }

    //降序
    private static List<Map.Entry<Object, Long>> sortByValueDesc(Map<Object, Long> valueCounts) {
        List<Map.Entry<Object, Long>> list = new ArrayList<Map.Entry<Object, Long>>(
                valueCounts.entrySet());

        Collections.sort(list, new Comparator<Map.Entry<Object, Long>>() {
            @Override
            public int compare(Map.Entry<Object, Long> o1, Map.Entry<Object, Long> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });

        return list;
    }

    /**
     * Nearest-rank percentile with no interpolation: the index is floor(p*(n-1)) in the sorted
     * data. For example, with 200 prices, p 0.3 gives 59.7, so index 59, and p 0.95 gives 189.05,
     * so index 189. The caller supplies at least 50 values, so every index is in range.
     */
    public List<Double> percentile(List<Integer> dataRes, List<Double> pList) {
        List<Double> res = new ArrayList<>();
        // Turns the values into a sorted list of Longs through their JSON text, so numbers of any
        // integer type can be compared.
        List<Long> data = JSONArray.parseArray(dataRes.toString(), Long.class);
        int n = data.size();
        Collections.sort(data);
        //利用公式: px=p*(n-1) 定位x下标
        for (Double d : pList) {
            double p = d;
            double px = p * (n - 1);
            int i = (int) Math.floor(px);//获取x的整数部分
            res.add(data.get(i) * 1.0);
        }
        return res;
    }

    /**
     * Turns price percentiles into rising band limits that start at userMinPrice. Each value is
     * rounded to a slice width, the maximum is rounded up, and only two leading nonzero digits are
     * kept. With fewer than two percentiles, or a span under 5000 from userMinPrice to the
     * maximum, the result is empty.
     */
    private List<Double> percentilePriceDeal(List<Double> percentiles, double userMinPrice) {
        List<Double> result = new ArrayList<>();
        if (CollectionUtils.isEmpty(percentiles) || percentiles.size() == 1) {
            return result;
        }
        int size = percentiles.size();
        double maxPrice = percentiles.get(size - 1);
        if (maxPrice - userMinPrice < 5000) {
            return result;
        }
        //定最小切片
        double minBand = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double v1 = i == 0 ? userMinPrice : percentiles.get(i - 1);
            double v2 = percentiles.get(i);
            double tempBand = v2 - v1;
            if (tempBand < minBand) {
                minBand = tempBand;
            }
        }

        // Average band width. For example, with start 0 and percentiles 12000, 30000, 80000,
        // 95000, it is 95000/3, about 31667, which gives a slice of 10000. The smallest gap is
        // 12000, which is not below 10000, so the slice stays 10000.
        double avgBand = (maxPrice - userMinPrice) / (size - 1);
        double minPriceSlice;
        if (avgBand >= 1000000) {
            minPriceSlice = 1000000d;
            if (minBand < 1000000) {
                minPriceSlice = 500000d;
            }
        } else if (avgBand >= 100000) {
            minPriceSlice = 100000d;
            if (minBand < 100000) {
                minPriceSlice = 50000d;
            }
        } else if (avgBand >= 10000) {
            minPriceSlice = 10000d;
            if (minBand < 10000) {
                minPriceSlice = 5000d;
            }
        } else {
            minPriceSlice = 5000d;
        }
        //最小值
        result.add(userMinPrice);
        double base = userMinPrice;
        for (Double v : percentiles) {
            // Each value is rounded to the nearest multiple of the slice, and the maximum is
            // rounded up so the top band covers it. In the example, 12000 becomes 10000, 30000 and
            // 80000 stay the same, and 95000 becomes 100000.
            double normedV = Math.round(v / minPriceSlice) * minPriceSlice;
            if (v == maxPrice) {
                normedV = Math.ceil(v / minPriceSlice) * minPriceSlice;
            }
            //非零数字超过两位时只保留前两位非零数字，位数不变
            int allStrNum = String.valueOf((int) normedV).length();
            String notZeroStr = String.valueOf((int) normedV).replaceAll("0", "");
            if (!notZeroStr.equals("") && notZeroStr.length() > 2) {
                String numStr = String.valueOf((int) normedV);
                int keepLen = StringUtils.indexOfAnyBut(numStr.substring(1), "0") + 2;
                normedV = Double.parseDouble(numStr.substring(0, keepLen) + StringUtils.repeat("0", allStrNum - keepLen));
            }
            // Only values strictly above the last kept limit are added, so two percentiles that
            // round to the same value give a single limit. The example gives 0, 10000, 30000,
            // 80000, 100000.
            if (normedV > base) {
                result.add(normedV);
                base = normedV;
            }
        }
        return result;
    }

    /**
     * Looks up the given values as valid words of type 3 in the word index, matching the
     * normalised keyword field. The page size equals the number of values, and only word and
     * wordType are fetched.
     */
    public static SearchRequest brandQuery(Set<Object> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("word.keyword_normalize", ids.toArray()))
                .must(QueryBuilders.termQuery("wordType", 3))
                .must(QueryBuilders.termQuery("isValid", 1));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"word", "wordType"}, null);

        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Same lookup as brandQuery but for word type 1; execute does not call it.
     */
    public static SearchRequest productQuery(Set<Object> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.termsQuery("word.keyword_normalize", ids.toArray()))
                .must(QueryBuilders.termQuery("wordType", 1))
                .must(QueryBuilders.termQuery("isValid", 1));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"word", "wordType"}, null);

        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Tries every run of consecutive words in the query as a site name. For "a b c" it queries
     * "a", "a b", "a b c", "b", "b c", "c", so n words cost n(n+1)/2 searches. The top hit for
     * each is kept when its lowercased showName is within edit distance 2 of the run.
     */
    private static List<Integer> webSiteQuery(TaichiContext taichiContext ,String query) {
        String[] queryWords = query.split(" ");
        int queryLen = queryWords.length;
        List<String> subQuerysComb = new ArrayList<>();
        for (int i = 0; i < queryLen; i++) {
            String tmp = "";
            for (int j = i; j < queryLen; j++) {
                tmp += " " + queryWords[j];
                subQuerysComb.add(tmp.trim());
            }
        }
        List<Integer> websites = new ArrayList<>();
        for (String subquery : subQuerysComb) {
            QueryBuilder queryString = QueryBuilders.matchQuery("showName", subquery);
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(queryString);
            sourceBuilder.size(1);
            sourceBuilder.fetchSource(new String[]{"showName", "id"}, null);
            SearchRequest searchRequest = new SearchRequest(INDEX_WEBSITE_SEARCH);
            searchRequest.source(sourceBuilder);
            List<Map<String, Object>> finalResult = EsTool.search(taichiContext,searchRequest);
            for (Map map : finalResult) {
                String website = MapUtils.getString(map, "showName").toLowerCase();
                Integer websiteId = MapUtils.getInteger(map, "id");
                int editDist = editDistance(website, subquery);
                if (editDist <= 2) {
                    websites.add(websiteId);
                }
            }
        }
        return websites;
    }

    /**
     * Levenshtein distance by dynamic programming over an (n1+1) by (n2+1) table. The first row
     * and column hold the cost of inserting or deleting up to that length; a match copies the
     * diagonal cell, and a mismatch takes the cheapest of insert, delete or replace plus one. For
     * example, "nike" and "nikes" give 1.
     */
    public static int editDistance(String text1, String text2) {
        int n1 = text1.length();
        int n2 = text2.length();

        int[][] cache = new int[n1 + 1][n2 + 1];

        for (int i = 0; i <= n2; i++) {
            cache[0][i] = i;
        }
        for (int j = 0; j <= n1; j++) {
            cache[j][0] = j;
        }

        for (int i = 1; i <= n1; i++) {
            for (int j = 1; j <= n2; j++) {
                if (text1.charAt(i - 1) == text2.charAt(j - 1)) {
                    cache[i][j] = cache[i - 1][j - 1];
                } else {
                    Integer[] path = {cache[i - 1][j], cache[i - 1][j - 1], cache[i][j - 1]};
                    cache[i][j] = Collections.min(Arrays.asList(path)) + 1;
                }
            }
        }

        return cache[n1][n2];
    }

    /**
     * Finds which candidate ids are vertical sites (tags.type 0) that have a tag matching at least
     * one of the given words. Blank words are dropped; with no words left, only the type and id
     * conditions apply.
     */
    public static SearchRequest verticalSiteV1Query(Set<Object> ids, String queryWords) {
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        List<String> wordList = new ArrayList<>();
        for (String word : queryWords.split(" ")) {
            if (StringUtils.isNotBlank(word)) {
                wordList.add(word);
            }
        }

        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("tags.type", 0))  // 垂直源type=0
                .must(QueryBuilders.termsQuery("id", ids.toArray()));
        if (!wordList.isEmpty()) {
            for (String word : wordList) {
                QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("tags.name", word);
                finalProductQuery.should(productWordsQueryString);
            }
            finalProductQuery.minimumShouldMatch(1);
            query.must(finalProductQuery);
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"id"}, null);

        SearchRequest searchRequest = new SearchRequest(INDEX_WEBSITE_SEARCH);
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Finds which candidate ids are vertical sites, with no word condition. The ids go in a filter
     * clause, so they do not affect scoring.
     */
    public static SearchRequest verticalSiteV2Query(Set<Object> ids) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .must(QueryBuilders.matchQuery("tags.type", 0))
                .filter(QueryBuilders.termsQuery("id", ids.toArray()));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(ids.size());
        sourceBuilder.fetchSource(new String[]{"id"}, null);

        SearchRequest searchRequest = new SearchRequest(INDEX_WEBSITE_SEARCH);
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Builds the output maps, each with a numeric type: 3 for a source, 1 for a brand, 2 for a
     * price band with gt and lt, and 5 for a text suggestion with a display value and a position.
     * Items already chosen in the request's filterMap, or already in the query, are skipped.
     */
    private List<Map<String, Object>> resultMerge(TaichiContext taichiContext, Map<String, Object> finalResult, Map<String, String> queryMap) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String,List<Object>> filterMap = (Map<String,List<Object>>)taichiContext.getTaichiParam().getParams().get("filterMap");
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // The raw query is lowercased and trimmed. If it equals the original form of a rewritten
        // lemma, the lemma is used for all later containment and similar-query checks.
        String query = ((String)taichiParam.getParams().get("queryWords")).toLowerCase().trim();
        String oriQuery,qrQuery;
        for(Map.Entry<String,String> elem:queryMap.entrySet()) {
            oriQuery = elem.getValue();
            qrQuery = elem.getKey();
            if(!oriQuery.equals(qrQuery) && oriQuery.equals(query)) {
                query = qrQuery;
                break;
            }
        }
        // A negative source means no site was chosen, so sites are suggested. A positive one
        // switches the text section below. A source of 0 gets neither site suggestions nor product
        // words.
        Integer sourceId = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        boolean flag = finalResult.containsKey("source");
        //未指定源时才推荐源
        if(sourceId < 0) {
            List<Object> oriSourceList = (List<Object>) MapUtils.getObject(filterMap, "source", new ArrayList<>());
            // Up to two sources are suggested, in the order execute produced, so verticals come
            // first.
            if(flag) {
                List<Map.Entry<Object, Long>> sourceRes = (List<Map.Entry<Object, Long>>)finalResult.get("source");
                int returnNum = 0;
                for(Map.Entry<Object, Long> map: sourceRes) {
                    String source = map.getKey().toString();
                    // Filter values are compared as Long, so the source keys must parse as
                    // numbers; an empty key is not suggested.
                    if(source.isEmpty() || CollectionUtils.isNotEmpty(oriSourceList) && oriSourceList.contains(Long.valueOf(source))) {
                        continue;
                    }else {
                        Map<String,Object> elem = new HashMap<>();
                        elem.put("type",3);
                        elem.put("source",Long.valueOf(source));
                        result.add(elem);
                        returnNum++;
                        if(returnNum >= 2) {
                            break;
                        }
                    }
                }
            }
        }

        List<Object> brandList = (List<Object>) MapUtils.getObject(filterMap, "brand", new ArrayList<>());
        flag = finalResult.containsKey("brand");
        if(flag) {
            int returnNum = 0;
            List<Map.Entry<Object, Long>> brandRes = (List<Map.Entry<Object, Long>>)finalResult.get("brand");
            for(Map.Entry<Object,Long> map: brandRes) {
                String brand = map.getKey().toString();
                // Only one brand is suggested: the first one that is not already filtered, not
                // blank and not part of the query.
                if(CollectionUtils.isNotEmpty(brandList) && brandList.contains(brand.trim())) {
                    continue;
                }
                if(StringUtils.isEmpty(brand.trim())) {
                    continue;
                }
                if (query.contains(brand.toLowerCase())) {
                    continue;
                }
                returnNum++;
                Map<String,Object> elem = new HashMap<>();
                elem.put("type",1);
                elem.put("display",brand);
                result.add(elem);
                if(returnNum >= 1) {
                    break;
                }
            }
        }

        flag = finalResult.containsKey("discountPrice");
        if(flag) {
            List<Double> priceRes = (List<Double> )finalResult.get("discountPrice");
            int returnNum = 0;
            //按照gt，lt去返回，所以至少三个分位点
            if(CollectionUtils.isNotEmpty(priceRes) && priceRes.size() >= 3) {
                for(int i=1;i<priceRes.size();i++) {
                    double v1 = priceRes.get(i - 1);
                    double v2 = priceRes.get(i);
                    //在逻辑的上游加了范围筛选 这里不做在此筛选
                    Map<String,Object> elem = new HashMap<>();
                    returnNum ++;
                    elem.put("type",2);
                    elem.put("gt", v1);
                    elem.put("lt", v2);
                    result.add(elem);
                    if(returnNum >= 3) {
                        break;
                    }
                }
            }
        }

        // On a site page with no query words, the suggestions are frequent product words: up to
        // 20, each seen at least 10 times, placed at position 1.
        if(sourceId > 0 && query.isEmpty()) {
            List<Map.Entry<Object, Long>> productRes = (List<Map.Entry<Object, Long>>)MapUtils.getObject(finalResult,"algo_update_product",new ArrayList<>());
            int returnNum = 0;
            for(Map.Entry<Object, Long> map: productRes) {
                String product = map.getKey().toString();
                Long cnt = map.getValue();
                if(StringUtils.isEmpty(product) || product.equals("-.NULL.-")) {
                    continue;
                }
                if(cnt < 10) {
                    continue;
                }
                Map<String,Object> elem = new HashMap<>();
                elem.put("type",5);
                elem.put("display",product);
                elem.put("position",1);
                result.add(elem);
                returnNum ++;
                if(returnNum >= 20) {
                    break;
                }
            }
        }else {
            // Cap on similar-query suggestions: 80 in general, 30 on a site page.
            int thresh = 80;
            if(sourceId > 0) {
                thresh = 30;
            }
            List<Map<String,Object>> queryRes = (List<Map<String,Object>>)finalResult.get("similarQuery");
            List<Pair<String, Integer>> queryRecommends = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(queryRes)) {
                for (Map<String, Object> map : queryRes) {
                    String originalQuery = map.get("query").toString();
                    String recFullQuery = map.get("queryReWrite").toString();

                    if (StringUtils.isEmpty(recFullQuery) || StringUtils.equals(recFullQuery, query)) {
                        continue;
                    }

                    // The query is removed from the rewrite to leave the added words; spaces are
                    // then ignored to check that those words sit wholly before or after the query.
                    String recQueryTmp = recFullQuery.replace(query, "");
                    String recQuery = recQueryTmp.trim();

                    recQueryTmp = recQueryTmp.replace(" ", "");
                    recFullQuery = recFullQuery.replace(" ", "");

                    //recFullQuery = [recQuery]+[query] 或 [query]+[recQuery]
                    int position = -1;
                    // Position 0 means the added words come before the query, and 1 means after.
                    // For example, query "shoes" and rewrite "running shoes" leave "running", and
                    // "running"+"shoes" equals "runningshoes", so the position is 0. Rewrites that
                    // add words on both sides are skipped.
                    if (StringUtils.equals(recQueryTmp + query.replace(" ", ""), recFullQuery) ) {
                        position = 0;
                    } else if (StringUtils.equals(query.replace(" ", "") + recQueryTmp, recFullQuery)) {
                        position = 1;
                    } else {
                        continue;
                    }

                    // Added text under three characters without spaces, text whose first word is
                    // "ing", and the marker value "-.NULL.-" are not suggested.
                    if (recQuery.replace(" ", "").length() < 3 || (recQuery.split(" "))[0].equals("ing") || recQuery.equals("-.NULL.-")) {
                        continue;
                    }

                    queryRecommends.add(new Pair(recQuery, position));
                }
            }
            Set<String> cache = new HashSet<>();
            List<Pair<String,Integer>> queryRecommendsFinal = new ArrayList<>();
            // Removes repeats by added text, keeping the first occurrence and its position.
            for (Pair<String,Integer> pair : queryRecommends) {
                String recQuery = pair.getKey();
                if (cache.contains(recQuery)) {
                    continue;
                }
                cache.add(recQuery);
                queryRecommendsFinal.add(pair);
            }
            int returnNum = 0;
            for (Pair<String,Integer> pair : queryRecommendsFinal){
                Map<String,Object> elem = new HashMap<>();
                String recQuery = pair.getKey();
                Integer position = pair.getValue();
                elem.put("type",5);
                elem.put("position",position);
                elem.put("display",recQuery);
                result.add(elem);
                returnNum ++;
                if(returnNum >= thresh) {
                    break;
                }
            }
            flag = finalResult.containsKey("algo_attribute");
            List<Object> oriAttributeList = (List<Object>)MapUtils.getObject(filterMap,"attribute",new ArrayList<>());
            if(flag) {
                List<Map.Entry<Object, Long>> attributeRes = (List<Map.Entry<Object, Long>>)finalResult.get("algo_attribute");
                // Attribute suggestions need at least two counted values. They have their own cap
                // of 20, separate from the similar-query count, and are placed at position 0.
                if (CollectionUtils.isNotEmpty(attributeRes) && attributeRes.size() >= 2) {
                    returnNum = 0;
                    for (Map.Entry<Object, Long> map : attributeRes) {
                        String disPlay = map.getKey().toString();
                        Long cnts = map.getValue();
                        // Attributes seen fewer than five times, or already in the query, are
                        // skipped.
                        if (cnts < 5) {
                            continue;
                        }
                        if (query.contains(disPlay)) {
                            continue;
                        }
                        if(!disPlay.equals("[]")) {
                            Map<String, Object> temp = new HashMap<>();
                            temp.put("type", 5);
                            temp.put("display", disPlay);
                            temp.put("position", 0);
                            result.add(temp);
                            returnNum++;
                        }
                        if(returnNum >= 20) {
                            break;
                        }
                    }
                }
            }
        }
        // In debug mode, the final list is also recorded as text in the debug info.
        if(taichiContext.isDebugMode()){
            Map<String, Object> debugInfo = taichiContext.debugInfoAsMap();
            debugInfo.put("filter推荐结果",result.toString());
        }
        return result;
    }

}
