/*
 * Builds search filter facets (source, brand, price bands, categories and attributes), each tagged
 * with a type code and an item count. execute turns the query-rewrite output held in the context
 * into two Elasticsearch bool queries, a narrower first query and a broader all query. It sends
 * them as one multi-search for aggregations, and runs the broad query alone again when no category
 * buckets come back. The buckets become a map from aggregation name to a list of single-entry
 * {key: count} maps. percentilePriceDeal turns price percentiles into rounded band edges,
 * attWordDeal reorders attributes using category tags found in titles, and resultMerge picks and
 * caps the facets written under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.bucket.range.ParsedRange;
import org.elasticsearch.search.aggregations.bucket.range.Range;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedLongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.ParsedStringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.ParsedTDigestPercentiles;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends CommonOperatorSync: execute receives a TaichiContext and writes its result back into
 * that context instead of returning it.
 */
public class SearchFilterRecPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchFilterRecPolicy.class);

    /**
     * Context key under which execute stores its facet list; the early exit stores an empty list
     * under the same key.
     */
    public String output;

    public SearchFilterRecPolicy(String output) {
        this.output = output;
    }

    /**
     * Pseudo count for the lowest computed price band, with each later band one less (10000, 9999,
     * ...), so sorting by count in resultMerge keeps the bands in price order.
     */
    public Integer PRICE_DOC_DEFAULT = 10000;

    /**
     * Percentile points asked of the price aggregation. They must stay ascending, because
     * percentilePriceDeal takes the last value as the maximum price, so the 95th percentile caps
     * the top band.
     */
    public List<Double> PRICE_PERCENTILES = new ArrayList<Double>() {
        {
            add(20.0);
            add(40.0);
            add(60.0);
            add(80.0);
            add(95.0);
        }
    };

    /**
     * Expects QRMap, attributeWordsList, synonymWordsMap, cidSpecialList and sourceIdList in the
     * context from earlier steps; cidSpecialList must not be null, since isEmpty is called on it
     * directly.
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // 基本参数和输入解析
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        taichiParam.getUq();

        // A missing source defaults to -1. Any value above 0 later drops the source facet, and -1
        // with no distinct words ends the run at once.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // The history item ids are passed into every query builder below.
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);

        Map<String, List<String>> qrResultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");

        // MapUtils returns the given empty list when the key, or the whole map, is missing.
        List<String> brandWordsList = MapUtils.getObject(qrResultMap, "brandWordsList", new ArrayList<>());
        List<String> productWordsList = MapUtils.getObject(qrResultMap, "productWordsList", new ArrayList<>());

        // 属性词
        List<String> attributeWordsList = (List<String>) taichiContext.getOperatorParam("attributeWordsList");
        // 其他词
        List<String> othersWordsList = MapUtils.getObject(qrResultMap, "othersWordsList", new ArrayList<>());

        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String attributeWords = StringUtils.join(attributeWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");

        // 核心词排序
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        // Sorting makes word order irrelevant: "shoe running" and "running shoe" both become
        // "running shoe". Arrays.asList is fixed-size, but sort works in place on it. An empty
        // productWords splits to one empty string and joins back to empty.
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        // 去重词
        List<String> distinctWordsList = MapUtils.getObject(qrResultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        // Built from the sorted product words before the category words are stripped below, so it
        // keeps them. With no brand and no product words it is a single space, which isNotBlank
        // later rejects.
        String finalWords = brandWords + " " + productWords;
        // 内外链
        List<String> sourceIdList = (List<String>) taichiContext.getOperatorParam("sourceIdList");
        String sourceId = StringUtils.join(sourceIdList, " ");

        // With no distinct words and no positive source there is nothing to filter by, so an empty
        // list is stored and no search is made.
        if (StringUtils.isBlank(distinctWords) && source < 0) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // query准备(first)
        BoolQueryBuilder finalQueryFirst = QueryBuilders.boolQuery();

        // 特殊类目过滤
        if (cidSpecialList.isEmpty()) {
            // Items tagged with any of these category words are excluded, since OR means one
            // matching word is enough. The exclusion is added only when no special category was
            // detected.
            String specialCidFirst = "book movie painting cd cds";
            QueryBuilder specialCidQueryFirst = QueryBuilders.matchQuery("algo_special_cate_tag", specialCidFirst).operator(Operator.OR);
            finalQueryFirst.mustNot(specialCidQueryFirst);
        }

        // Without query words, the first query only restricts results to the requested source.
        if (StringUtils.isBlank(distinctWords)) { // 无查询词，按source过滤
            finalQueryFirst.filter(QueryBuilders.termQuery("source", source));
        } else {
            // Counts the should clauses added, so the fallback at the end of this branch knows
            // whether any exist.
            Integer num = 0;

            if (StringUtils.isNotBlank(sourceId)) { // 内外链
                BoolQueryBuilder websiteQuery = EsItemSearchTool.searchWebsiteQuery(taichiContext, source, sourceIdList, distinctWords, historyList);
                finalQueryFirst.should(websiteQuery);
                num += 1;
            }

            // 实体目标
            if (StringUtils.isNotBlank(brandWords) || StringUtils.isNotBlank(productWords)) {
                BoolQueryBuilder othersMatchQuery = EsItemSearchTool.searchOthersMatchQuery(taichiContext, source, synonymWordsMap, brandWords, productWords, productWords, othersWords, historyList);
                finalQueryFirst.should(othersMatchQuery);
                num += 1;
            }

            // 属性目标召回
            if (StringUtils.isNotBlank(brandWords) || StringUtils.isNotBlank(productWords)) {
                BoolQueryBuilder exactMatchQuery = EsItemSearchTool.searchExactMatchQuery(taichiContext, source, attributeWords, historyList);
                finalQueryFirst.should(exactMatchQuery);
                num += 1;
            }

            // cate id + b/p/a目标召回
            if (!cidSpecialList.isEmpty()) {
                // 去除brandwords&productwords中的cid的目标核心词
                for (String cid : cidSpecialList) {
                    if (brandWords.contains(cid)) {
                        brandWords = brandWords.replace(cid, "");
                    }
                    if (productWords.contains(cid)) {
                        productWords = productWords.replace(cid, "");
                    }
                }
                // The three parts are joined with single spaces even when one is empty, which
                // leaves extra spaces.
                String lastWords = brandWords + ' ' + productWords + ' ' + attributeWords;
                BoolQueryBuilder cidMatchQuery = EsItemSearchTool.searchCidMatchQuery(taichiContext, source, cidSpecialList, lastWords, historyList);
                finalQueryFirst.should(cidMatchQuery);
                num += 1;
            }

            // With one or more clauses, an item must match at least one of them. With none, the
            // filter on source -1 lets only items stored with source -1 match.
            if (num > 0) {
                finalQueryFirst.minimumShouldMatch(1);
            } else {
                finalQueryFirst.filter(QueryBuilders.termQuery("source", -1));
            }
        }

        // query准备(all)
        BoolQueryBuilder finalQueryAll = QueryBuilders.boolQuery();

        // The all query repeats the category exclusion, so both searches rule out the same items.
        if (cidSpecialList.isEmpty()) {
            String specialCidAll = "book movie painting cd cds";
            QueryBuilder specialCidQueryAll = QueryBuilders.matchQuery("algo_special_cate_tag", specialCidAll).operator(Operator.OR);
            finalQueryAll.mustNot(specialCidQueryAll);
        }

        if (StringUtils.isBlank(distinctWords)) { // 无查询词，按source过滤
            finalQueryAll.filter(QueryBuilders.termQuery("source", source));
        } else {
            if (StringUtils.isNotBlank(sourceId)) { // 内外链
                // Same source-link clause as in the first query.
                BoolQueryBuilder websiteQuery = EsItemSearchTool.searchWebsiteQuery(taichiContext, source, sourceIdList, distinctWords, historyList);
                finalQueryAll.should(websiteQuery);
            }

            // Always true in this branch, which is reached only with non-blank distinct words.
            // This guarantees at least one should clause for the minimumShouldMatch(1) at the end
            // of the branch.
            if (StringUtils.isNotBlank(distinctWords)) {
                BoolQueryBuilder allMatchQuery = EsItemSearchTool.searchAllMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, distinctWords, historyList);
                finalQueryAll.should(allMatchQuery);
            }

            if (StringUtils.isNotBlank(brandWords) || StringUtils.isNotBlank(productWords)) {
                BoolQueryBuilder exactMatchQuery = EsItemSearchTool.searchExactMatchQuery(taichiContext, source, attributeWords, historyList);
                finalQueryAll.should(exactMatchQuery);
                BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchProductMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, brandWords, productWords, attributeWords, historyList);
                finalQueryAll.should(productMatchQuery);
                // 实体目标first
                BoolQueryBuilder othersMatchQuery = EsItemSearchTool.searchOthersMatchQuery(taichiContext, source, synonymWordsMap, brandWords, productWords, productWords, othersWords, historyList);
                // The first query is still being assembled at this point, because the multi-search
                // is created only after both queries. This clause therefore lands in the first
                // query, not the all query.
                finalQueryFirst.should(othersMatchQuery);
            }

            // brand&product
            if (StringUtils.isNotBlank(finalWords)) {
                finalWords = finalWords + " " + attributeWords;
                BoolQueryBuilder softMatchQuery = EsItemSearchTool.searchAllMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, finalWords, historyList);
                finalQueryAll.should(softMatchQuery);
            }

            // cate id
            if (!cidSpecialList.isEmpty()) {
                // 去除brandwords&productwords中的cid的目标核心词
                for (String cid : cidSpecialList) {
                    if (brandWords.contains(cid)) {
                        brandWords = brandWords.replace(cid, "");
                    }
                    if (productWords.contains(cid)) {
                        productWords = productWords.replace(cid, "");
                    }
                }
                String lastWords = brandWords + ' ' + productWords + ' ' + attributeWords;

                BoolQueryBuilder cidMatchQuery = EsItemSearchTool.searchCidMatchQuery(taichiContext, source, cidSpecialList, lastWords, historyList);
                finalQueryAll.should(cidMatchQuery);
            }
            finalQueryAll.minimumShouldMatch(1);
        }
        // Both queries go into one multi-search, and the facets are made from its aggregation
        // buckets, not from hits.
        MultiSearchRequest tagQuery = EsItemSearchTool.searchTagQueryV1(taichiContext, finalQueryFirst, finalQueryAll);

        List<Map<String, Aggregation>> aggResList = EsTool.msearchAgg(taichiContext, tagQuery);

        // Responses are merged by aggregation name; if two carry the same name, putAll lets the
        // later one win.
        Map<String, Aggregation> aggRes = new HashMap<>();
        for (Map<String, Aggregation> tmp : aggResList) {
            aggRes.putAll(tmp);
        }

        Map<String, Aggregation> newAggRes = new HashMap<>();
        Object cidAggRes = MapUtils.getObject(aggRes, "algo_relate_cid");
        // When the combined search yields no category buckets, the all query is run alone in a
        // second request. Its category, attribute and title aggregations replace the earlier ones,
        // while brand, source and price stay. A name missing from the new response is stored as
        // null and skipped later.
        if (((ParsedLongTerms) cidAggRes).getBuckets().size() == 0) {
            MultiSearchRequest newTagQuery = EsItemSearchTool.searchAddTagQuery(taichiContext, finalQueryAll);
            List<Map<String, Aggregation>> newAggResList = EsTool.msearchAgg(taichiContext, newTagQuery);
            for (Map<String, Aggregation> tmp : newAggResList) {
                newAggRes.putAll(tmp);
            }

            aggRes.put("algo_relate_cid", newAggRes.get("algo_relate_cid"));
            aggRes.put("algo_attribute", newAggRes.get("algo_attribute"));
            aggRes.put("title", newAggRes.get("title"));
        }

        // 解析agg结果
        String[] aggNames = new String[] {"algo_relate_cid", "algo_attribute", "algo_brand", "source", "price_agg", "title"};

        // 类型map
        Map<String, Object> typeMap = new HashMap<>();
        typeMap.put("algo_brand", 1);
        typeMap.put("price_agg", 2);
        typeMap.put("source", 3);
        typeMap.put("algo_relate_cid", 4);
        typeMap.put("algo_attribute", 5);

        // 结果map
        Map<String, List<Map<String, Integer>>> resultMap = new HashMap<>();

        // Each aggregation becomes a list of single-entry maps {bucket key: doc count}, in bucket
        // order. Missing names and unknown aggregation types leave no entry in resultMap.
        for (String aggName : aggNames) {
            List<Map<String, Integer>> aggresList = new ArrayList<>();

            Object curRes = MapUtils.getObject(aggRes, aggName);
            if (curRes == null) {
                continue;
            }
            // Buckets with no documents or an empty key are dropped, and counts are narrowed to
            // int.
            if (curRes instanceof ParsedStringTerms) {
                List<? extends Terms.Bucket> allBuckets = ((ParsedStringTerms) curRes).getBuckets();

                for (Terms.Bucket curBucket : allBuckets) {
                    if (curBucket.getDocCount() > 0) {
                        String bucketName = curBucket.getKeyAsString();
                        if (StringUtils.isNotEmpty(bucketName)) {
                            Map<String, Integer> temMap = new HashMap<>();
                            temMap.put(bucketName, (int) curBucket.getDocCount());
                            aggresList.add(temMap);
                        }
                    }
                }
            } else if (curRes instanceof ParsedLongTerms) {
                // Numeric term keys arrive as decimal strings, which resultMerge later parses with
                // Long.valueOf.
                List<? extends Terms.Bucket> allBuckets = ((ParsedLongTerms) curRes).getBuckets();

                for (Terms.Bucket curBucket : allBuckets) {
                    if (curBucket.getDocCount() > 0) {
                        String bucketName = curBucket.getKeyAsString();
                        if (StringUtils.isNotEmpty(bucketName)) {
                            Map<String, Integer> temMap = new HashMap<>();
                            temMap.put(bucketName, (int) curBucket.getDocCount());
                            aggresList.add(temMap);
                        }
                    }
                }
            } else if (curRes instanceof ParsedRange) {
                // Range keys look like "*-100.0" or "100.0-200.0"; resultMerge splits them on the
                // dash and reads "*" as an open end.
                List<? extends Range.Bucket> allBuckets = ((ParsedRange) curRes).getBuckets();

                for (Range.Bucket curBucket : allBuckets) {
                    if (curBucket.getDocCount() > 0) {
                        String bucketName = curBucket.getKeyAsString();
                        if (StringUtils.isNotEmpty(bucketName)) {
                            Map<String, Integer> temMap = new HashMap<>();
                            temMap.put(bucketName, (int) curBucket.getDocCount());
                            aggresList.add(temMap);
                        }
                    }
                }
            } else if (curRes instanceof ParsedTDigestPercentiles) {
                // Percentiles reported as NaN, as Elasticsearch does when there are no price
                // values, are skipped, so the list can be shorter than PRICE_PERCENTILES.
                int size = PRICE_PERCENTILES.size();
                List<Double> percentiles = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    double percent = PRICE_PERCENTILES.get(i);
                    double value = ((ParsedTDigestPercentiles) curRes).percentile(percent);
                    if (!Double.isNaN(value)) {
                        percentiles.add(value);
                    }
                }

                // 用户传过来的最小价位的逻辑
                double userMinPrice = 0.0;
                // The user's lower price bound is the last element of filterMap.priceGt, read as
                // an Integer. Without one, the bands start at 0.
                Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
                if (MapUtils.isNotEmpty(filterMap)) {
                    List<Object> priceGtList = (List<Object>) MapUtils.getObject(filterMap, "priceGt", new ArrayList<>());
                    if (CollectionUtils.isNotEmpty(priceGtList)) {
                        userMinPrice = ((Integer) priceGtList.get(priceGtList.size() - 1));
                    }
                }

                // Example: edges [5000, 10000, 15000, 40000, 120000] with minimum 0 give
                // "0.0-5000.0" with 10000, "5000.0-10000.0" with 9999, and so on down to
                // "40000.0-120000.0" with 9996. The first band always starts at the user minimum.
                List<Double> normedPriceThr = percentilePriceDeal(percentiles, userMinPrice);
                if (CollectionUtils.isNotEmpty(normedPriceThr)) {
                    for (int i = 0; i < normedPriceThr.size(); i++) {
                        Map<String, Integer> temMap = new HashMap<>();
                        double v1 = i == 0 ? userMinPrice : normedPriceThr.get(i - 1);
                        double v2 = normedPriceThr.get(i);

                        if (v1 < v2) {
                            String bucketName = v1 + "-" + v2;
                            temMap.put(bucketName, PRICE_DOC_DEFAULT - i);
                            aggresList.add(temMap);
                        }
                    }
                }
            } else {
                continue;
            }
            resultMap.put(aggName, aggresList);
        }

        // A positive source means the request is already limited to one source, so the source
        // facet is dropped.
        if (source > 0) {
            resultMap.remove("source");
        }

        // 标签二次处理&排序
        try {
            // Any exception here keeps the raw attribute list, for example when the category or
            // title aggregation is absent and its list is null.
            List<Map<String, Integer>> attMapList = attWordDeal(taichiContext, resultMap);
            resultMap.put("algo_attribute", attMapList);
        } catch (Exception e) {
            log.warn("attWordDeal faild!");
        }

        // resultMerge decides which facets are output and how many of each.
        List<Map<String, Object>> result = resultMerge(taichiContext, resultMap, typeMap);
        taichiContext.putOperatorParam(output, result);
    }

    /**
     * Returns increasing price edges above userMinPrice, or an empty list when there are fewer
     * than two percentiles or the whole span is under 5000. Example: percentiles [3000, 8000,
     * 15000, 40000, 120000] with minimum 0 give avgBand 30000 and minBand 3000, so the slice is 5000.
     * The edges become 5000, 10000, 15000, 40000, 120000.
     */
    private List<Double> percentilePriceDeal(List<Double> percentiles, double userMinPrice) {
        List<Double> result = new ArrayList<>();
        // A single percentile cannot form a band.
        if (CollectionUtils.isEmpty(percentiles) || percentiles.size() == 1) {
            return result;
        }

        int size = percentiles.size();
        double maxPrice = percentiles.get(size - 1);

        // 如果用户传的minPrice和最大的价格绝对距离比较小，价格过滤就不展示了
        if (maxPrice - userMinPrice < 5000.0) {
            return result;
        }

        // 确定价格最小的切片大小
        double minBand = Double.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            double v1 = (i == 0) ? userMinPrice : percentiles.get(i - 1);
            double v2 = percentiles.get(i);
            double tempBand = v2 - v1;
            if (tempBand < minBand) {
                minBand = tempBand;
            }
        }

        // avgBand is the span divided by the number of gaps between percentiles; size is at least
        // 2 here, so the divisor is never zero.
        double avgBand = (maxPrice - userMinPrice) / (size - 1);

        // 1e+6，1e+5，1e+4
        double minPriceSlice;
        // The slice is the largest of 1e6, 1e5 and 1e4 that avgBand reaches, halved when some gap
        // is narrower than it. Below 1e4 the slice is always 5000.
        if (avgBand >= 1E+6) {
            minPriceSlice = 1E+6;
            if (minBand < 1E+6) {
                minPriceSlice = 0.5 * 1E+6;
            }
        } else if (avgBand >= 1E+5) {
            minPriceSlice = 1E+5;
            if (minBand < 1E+5) {
                minPriceSlice = 0.5 * 1E+5;
            }
        } else if (avgBand >= 1E+4) {
            minPriceSlice = 1E+4;
            if (minBand < 1E+4) {
                minPriceSlice = 0.5 * 1E+4;
            }
        } else {
            minPriceSlice = 0.5 * 1E+4;
        }

        double base = userMinPrice;

        for (Double v : percentiles) {
            // 先尝试标准化
            double normedV = Math.round(v / minPriceSlice) * minPriceSlice;
            if (v.doubleValue() == maxPrice) {
                normedV = Math.ceil(v / minPriceSlice) * minPriceSlice;
            }

            //得到v的所有位数
            int allStrNum = String.valueOf((int) normedV).length();

            // 非零数字超过两个时，只保留前两个非零数字，其余位置零
            String notZeroStr = String.valueOf((int) normedV).replaceAll("0", "");
            // Keeps digits up to the second non-zero one and zeroes the rest, which can lower the
            // value. 125000 has non-zero digits "125", so keepLen is 2 and it becomes 120000;
            // 1025000 gives keepLen 3 and becomes 1020000.
            if (!notZeroStr.equals("") && notZeroStr.length() > 2) {
                String numStr = String.valueOf((int) normedV);
                int keepLen = StringUtils.indexOfAnyBut(numStr.substring(1), "0") + 2;
                normedV =
                    Double.parseDouble(numStr.substring(0, keepLen) + StringUtils.repeat("0", (allStrNum - keepLen)));
            }

            // Only edges strictly above the last kept edge, or above the user minimum at first,
            // are kept. The list is therefore strictly increasing, and duplicates from rounding
            // vanish.
            if (normedV > base) {
                result.add(normedV);
                base = normedV;
            }
        }
        return result;
    }

    // 对属性词排序
    private List<Map<String, Integer>> attWordDeal(TaichiContext taichiContext, Map<String, List<Map<String, Integer>>> resultMap) {
        // 全局参数输入
        List<Map<String, Integer>> cidMapList = resultMap.get("algo_relate_cid");
        // All three lists must be present; a null one throws, and execute then keeps the raw
        // attribute list.
        List<Map<String, Integer>> attMapList = resultMap.get("algo_attribute");
        List<Map<String, Integer>> titleMapList = resultMap.get("title");

        // 提cid对应的标签，先提cid
        List<String> cids = new ArrayList<>();
        // Only the keys are used: category ids in the cid aggregation's order, and terms from the
        // title aggregation.
        for (Map<String, Integer> map : cidMapList) {
            cids.add(map.keySet().iterator().next());
        }

        // title分词
        List<String> titleTokens = new ArrayList<>();
        for (Map<String, Integer> map : titleMapList) {
            titleTokens.add(map.keySet().iterator().next());
        }

        // query准备
        BoolQueryBuilder cidQuery = QueryBuilders.boolQuery();
        for (String cid : cids) {
            // A category document qualifies when its path matches any one of the ids.
            cidQuery.should(QueryBuilders.matchQuery("path", cid));
        }
        cidQuery.minimumShouldMatch(1);

        // 类目检索
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(cidQuery);
        sourceBuilder.from(0);
        // Only the first 20 matching categories are read.
        sourceBuilder.size(20);
        sourceBuilder.fetchSource(new String[] { "id","attributeTagIds","level", "path"}, null);

        SearchRequest searchRequest = new SearchRequest(new String[] { "category_search" });
        searchRequest.source(sourceBuilder);

        List<Long> tagIdList = new ArrayList<>();
        try {
            List<Map<String, Object>> recallData = EsTool.search(taichiContext, searchRequest);
            for (Map<String, Object> tmp : recallData) {
                Integer level = MapUtils.getInteger(tmp, "level", -1);
                // Only level-2 categories contribute attribute tag ids; the ids arrive as Integers
                // in the parsed source and are widened to Long.
                if (level.equals(2)) {
                    List<Long> attributeTagIds = ((List<Integer>) MapUtils.getObject(tmp, "attributeTagIds", Collections.emptyList())).stream()
                        .map(Long::valueOf)
                        .collect(Collectors.toList());
                    if (!(null == attributeTagIds)) {
                        tagIdList.addAll(attributeTagIds);
                    }
                }
            }
        } catch (Exception e) {
            // A failed category search is logged and leaves tagIdList empty, so no category tags
            // are found.
            log.error("cidQuery fail.param:{}",cidQuery,e);
        }

        // 构建标签
        List<String> cidTags = new ArrayList<>();
        // Tag ids are resolved first, and the id keys that come back are passed to
        // getTreeTagByParentId. Every string list in that answer is collected into cidTags.
        Map<Long, String> cidTagRes = TaichiComponents.getTreeTagService().getTreeTagByIds(tagIdList);
        if (null != cidTagRes && cidTagRes.size() > 0) {
            List<Long> cidTagIds = new ArrayList<>(cidTagRes.keySet());
            if (CollectionUtils.isNotEmpty(cidTagIds)) {
                Map<Long, List<String>> cidTagIdMap = TaichiComponents.getTreeTagService().getTreeTagByParentId(cidTagIds);
                Set<Long> cidTagIdMapKeys = cidTagIdMap.keySet();
                if (null != cidTagIdMapKeys && cidTagIdMapKeys.size() > 0) {
                    for (Long curCid: cidTagIdMapKeys) {
                        List<String> curTagList = cidTagIdMap.get(curCid);
                        if (curTagList != null) {
                            cidTags.addAll(curTagList);
                        }
                    }
                }
            }
        }

        String tagString = StringUtils.join(cidTags, " ");
        // Each word of every tag gets an index in singalWordsList. The whitespace tokenizer
        // numbers tokens the same way, and the stop filter leaves gaps rather than renumbering, so
        // a token's position picks out the original word.
        List<String> singalWordsList = Arrays.asList(tagString.split(" "));
        int singalWordsListSize = singalWordsList.size();

        List<AnalyzeResponse.AnalyzeToken> esAnalyze = esAnalyze(taichiContext, StringUtils.join(cidTags, " "), "whitespace");

        Set<String> validWords = new HashSet<>();
        for (AnalyzeResponse.AnalyzeToken token : esAnalyze) {
            String term = token.getTerm();
            Integer position = token.getPosition();
            // A word is valid when its lowercased, stemmed form is among the title tokens; the
            // unanalyzed word is what gets stored. With tag "Red Cotton", tokens red and cotton
            // make "Red" and "Cotton" valid if both appear in titles. Stop words yield no token,
            // so a tag that contains one never passes.
            if (position < singalWordsListSize && titleTokens.contains(term)) {
                validWords.add(singalWordsList.get(position));
            }
        }

        List<String> validCidTags = new ArrayList<>();
        for (String cidTag : cidTags) {
            String[] tempWords = cidTag.split(" ");
            // flag turns 1 at the first invalid word; a tag is kept only when every one of its
            // words is valid.
            int flag = 0;
            for (String tempWord : tempWords) {
                if (!validWords.contains(tempWord)) {
                    flag = 1;
                    break;
                }
            }
            if (flag == 0) {
                validCidTags.add(cidTag);
            }
        }

        // 排序
        List<Map<String, Integer>> result = new ArrayList<>();

        // Attributes that are also valid tags move to the front, and inserting at index 0 reverses
        // their order. Attributes [{a:30},{b:20},{c:10}] with valid tags [c, a, x] give
        // [{c:10},{a:30}], then {x:100}, then {b:20}.
        for (Map<String, Integer> map : attMapList) {
            String curAtt = map.keySet().iterator().next();
            if (validCidTags.contains(curAtt)) {
                result.add(0, map);
                // Removing the tag stops it being appended a second time as a new entry in the
                // next loop.
                validCidTags.remove(curAtt);
            }
        }

        for (String validCidTag : validCidTags) {
            Map<String, Integer> temMap = new HashMap<>();
            // Valid tags with no matching attribute bucket get the fixed count 100.
            temMap.put(validCidTag, 100);
            result.add(temMap);
        }

        for (Map<String, Integer> map : attMapList) {
            // Map equality skips the entries already moved to the front.
            if (!result.contains(map)) {
                result.add(map);
            }
        }
        return result;
    }


    private List<AnalyzeResponse.AnalyzeToken> esAnalyze(TaichiContext taichiContext, String sourceStr, String tokenizer) {
        // Empty input returns no tokens without sending a request.
        if (StringUtils.isEmpty(sourceStr)) {
            return new ArrayList<>();
        }
        // 构建requestBuild
        AnalyzeRequest analyzeRequest = AnalyzeRequest.buildCustomAnalyzer(tokenizer)
            .addTokenFilter("lowercase")
            .addTokenFilter("stop")
            .addTokenFilter("snowball")
            .build(new String[] {sourceStr});
        try {
            return EsTool.analyze(taichiContext, analyzeRequest);
        } catch (Exception e) {
            // A failure is logged and yields no tokens, so attWordDeal then finds no valid words.
            log.error("esAnalyze fail and sourceStr is: {}", sourceStr, e);
            return new ArrayList<>();
        }
    }

    // 把筛选项按类型合并 并 后处理
    private List<Map<String, Object>> resultMerge(TaichiContext taichiContext, Map<String, List<Map<String, Integer>>> resultMap, Map<String, Object> typeMap) {
        List<Map<String, Object>> result = new ArrayList<>();

        // returnNum counts the entries emitted for one facet and is reset before each capped
        // facet.
        int returnNum = 0;
        // filterMap holds the user's current selections. When it is absent, the MapUtils lookups
        // below fall back to empty lists, so nothing is excluded.
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        // source
        List<Object> oriSourceList = (List<Object>) MapUtils.getObject(filterMap, "source", new ArrayList<>());
        List<Map<String, Integer>> sourceMapList = resultMap.get("source");

        Integer type = (Integer) typeMap.get("source");
        if (CollectionUtils.isNotEmpty(sourceMapList)) {
            returnNum = 0;

            for (Map<String, Integer> map : sourceMapList) {
                String source = map.keySet().iterator().next();
                // Sources already selected are skipped; the check compares against Long values.
                if (oriSourceList.contains(Long.valueOf(source))) {
                    continue;
                }
                returnNum += 1;
                Integer itemCnt = map.get(source);
                Map<String, Object> temp = new HashMap<>();
                temp.put("type", type);
                temp.put("source", Long.valueOf(source));
                temp.put("itemCnt", itemCnt);
                result.add(temp);

                // At most two source entries are output.
                if (returnNum >= 2) {
                    break;
                }
            }
        }

        // brand
        List<Object> brandList = (List<Object>) MapUtils.getObject(filterMap, "brand", new ArrayList<>());

        List<Map<String, Integer>> brandMapList = resultMap.get("algo_brand");
        type = (Integer) typeMap.get("algo_brand");

        if (CollectionUtils.isNotEmpty(brandMapList)) {
            returnNum = 0;
            for (Map<String, Integer> brandMap : brandMapList) {
                String display = brandMap.keySet().iterator().next();
                // Blank brands and brands already selected, compared after trimming, are skipped
                // and not counted; the untrimmed name is what is shown.
                if (StringUtils.isNotEmpty(display.trim()) && !brandList.contains(display.trim())) {
                    returnNum += 1;
                    Integer itemCnt = brandMap.get(display);
                    Map<String, Object> temp = new HashMap<>();
                    temp.put("type", type);
                    temp.put("display", display);
                    temp.put("itemCnt", itemCnt);
                    result.add(temp);
                }
                // Stops after the first brand emitted, so at most one brand appears.
                if (returnNum >= 1) {
                    break;
                }
            }
        }

        // price agg，处理gt/lt
        List<Map<String, Object>> resTemMapList = new ArrayList<>();

        List<Map<String, Integer>> priceMapList = resultMap.get("price_agg");
        type = (Integer) typeMap.get("price_agg");

        if (CollectionUtils.isNotEmpty(priceMapList)) {
            returnNum = 0;

            // Sorted by count, highest first. For computed bands the counts 10000, 9999, ... put
            // the lowest bands first; for range buckets the real document counts decide.
            priceMapList = priceMapList.stream().sorted((a, b) -> (b.values().iterator().next() - a.values().iterator().next())).collect(Collectors.toList());

            for (Map<String, Integer> map : priceMapList) {
                // 截取，最多三个区间
                returnNum += 1;

                String display = map.keySet().iterator().next();
                Integer itemCnt = map.get(display);
                // "*-5000.0" gives lt 5000 with gt 0, "5000.0-*" gives gt 5000 with lt -1, and
                // "5000.0-10000.0" sets both. Decimals are truncated to int.
                String[] range = display.split("-");
                Integer gt = 0;
                Integer lt = -1;
                if (range[0].equals("*")) {
                    lt = (int) Double.valueOf(range[1]).doubleValue();
                } else if (range[1].equals("*")) {
                    gt =  (int) Double.valueOf(range[0]).doubleValue();
                } else {
                    gt = (int) Double.valueOf(range[0]).doubleValue();
                    lt = (int) Double.valueOf(range[1]).doubleValue();
                }
                Map<String, Object> temp = new HashMap<>();
                temp.put("type", type);
                temp.put("gt", gt);
                temp.put("lt", lt);
                temp.put("itemCnt", itemCnt);
                resTemMapList.add(temp);

                // 凑满三个区间才输出价格筛选项
                if (returnNum >= 3) {
                    resTemMapList = resTemMapList.stream().sorted(Comparator.comparingInt(a -> MapUtils.getInteger(a, "gt", 0))).collect(Collectors.toList());
                    result.addAll(resTemMapList);
                    break;
                }
            }
        }

        // cid，cid载入的是id
        List<Object> oriCidList = (List<Object>) MapUtils.getObject(filterMap, "cid", new ArrayList<>());

        List<Map<String, Integer>> cidMapList = resultMap.get("algo_relate_cid");

        // Categories need at least two buckets. Every one not already selected and with more than
        // 50 items is output, with no cap on how many.
        if (CollectionUtils.isNotEmpty(cidMapList) && cidMapList.size() >= 2) {
            type = (Integer) typeMap.get("algo_relate_cid");
            for (Map<String, Integer> map : cidMapList) {
                String cid = map.keySet().iterator().next();
                if (oriCidList.contains(Long.valueOf(cid))) {
                    continue;
                }
                Integer itemCnt = map.get(cid);

                if (itemCnt <= 50) {
                    continue;
                }

                Map<String, Object> temp = new HashMap<>();
                temp.put("type", type);
                temp.put("cid", Long.valueOf(cid));
                temp.put("itemCnt", itemCnt);
                result.add(temp);
            }
        }

        // attribute
        List<Object> oriAttributeList = (List<Object>) MapUtils.getObject(filterMap, "attribute", new ArrayList<>());

        List<Map<String, Integer>> attributeMapList = resultMap.get("algo_attribute");
        // Attributes also need at least two entries and are not capped.
        if (CollectionUtils.isNotEmpty(attributeMapList) && attributeMapList.size() >= 2) {
            type = (Integer) typeMap.get("algo_attribute");
            for (Map<String, Integer> map : attributeMapList) {
                String disPlay = map.keySet().iterator().next();
                String[] tmp = disPlay.split(" ");

                List<String> tmpList = new ArrayList<>();
                for (String token : tmp) {
                    // Capitalizes the first letter of each space-separated word. An empty token,
                    // as from a double space, is kept as it is.
                    if (!token.isEmpty()) {
                        token = token.substring(0, 1).toUpperCase() + token.substring(1);
                    }
                    tmpList.add(token);
                }

                String disPlayUp =  String.join(" ", tmpList);

                if (oriAttributeList.contains(disPlayUp)) { // 用首字母大写的形式对比
                    continue;
                }
                // The count is read with the original lowercase key, while the capitalized form is
                // what is shown and compared.
                Integer itemCnt = map.get(disPlay);
                Map<String, Object> temp = new HashMap<>();
                temp.put("type", type);
                temp.put("display", disPlayUp);
                temp.put("itemCnt", itemCnt);
                result.add(temp);
            }
        }
        return result;
    }
}
