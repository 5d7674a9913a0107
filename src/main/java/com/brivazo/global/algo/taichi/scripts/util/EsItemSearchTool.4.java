package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class EsItemSearchTool {


    public static <bool> BoolQueryBuilder searchEndContainMatchQuery(TaichiContext taichiContext, Integer source,
                                                                     Map<String, List<String>> synonymWordsMap, String brandWords,
                                                                     String productWords, String oriProductWords, String othersWords,
                                                                     List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0F);
            finalBrandQuery.should(brandWordsQueryString);
            // Brand synonyms are looked up only by the whole brandWords string here, unlike the
            // NER method, which substitutes any key contained in brandWords.
            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                List<String> value = synonymWordsMap.get(brandWords);
                for (String word : value) {
                    String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                    QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40.0F);
                    finalBrandQuery.should(newBrandWordsQueryString);
                }
            }
            // The title-phrase fallback for the brand is only added when product words exist, so a
            // brand-only query must match the brand field itself.
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10.0F);
                finalBrandQuery.should(brandWordsQueryNewString);
                if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5.0F);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }
            // Each group requires at least one of its should clauses; boosts only rank among
            // documents that already satisfy every group.
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }
        if (StringUtils.isNotBlank(productWords)) {
            List<String> endProductList = new ArrayList<>();
            // oriProductWords must be non-null whenever productWords is not blank; its last
            // space-separated token is taken as the product end word.
            List<String> productList = Arrays.asList(oriProductWords.split(" "));
            // split never returns an empty array for a non-empty string, but for an input made
            // only of spaces it does, and size()-1 would then be -1.
            endProductList.add(productList.get(productList.size() - 1));
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product", productWords).
                    operator(Operator.AND).boost(100.0F);
            finalProductQuery.should(productWordsQueryString);
            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) {
                List<String> value = synonymWordsMap.get(oriProductWords);
                for (String word : value) {
                    String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);
                    List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                    endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
                    // Synonym product words are sorted before matching, presumably to line up with
                    // a token-sorted algo_update_product field; the end word is captured before
                    // sorting so it stays the true last token.
                    Collections.sort(newProductWordsList);
                    newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                    QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product", newProductWords).
                            operator(Operator.AND).boost(40.0F);
                    finalProductQuery.should(newProductWordsQueryString);
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
            if (!endProductList.isEmpty()) {
                for (String productEnd : endProductList) {
                    QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100.0F);
                    finalProductEndQuery.should(productEndQueryString);
                }
                finalProductEndQuery.minimumShouldMatch(1);
                finalQuery.must(finalProductEndQuery);
            }
        }
        if (StringUtils.isNotBlank(othersWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords)
                    .queryName("titleString").boost(30.0F).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords)
                    .queryName("cidString").boost(20.0F).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    // contains is a plain substring test, so a short key can match inside a longer
                    // word of othersWords.
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords)
                                    .queryName("titleString").boost(25.0F).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords)
                                    .queryName("cidString").boost(15.0F).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }
        // allSearchQuery may replace finalQuery, so the exclusions and filters below are added to
        // whatever it returns.
        finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
        QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
        // Documents whose valid_flag matches 1 are excluded.
        finalQuery.mustNot(validItemQuery);
        // A non-positive source means no source filter; source must not be null or unboxing
        // throws.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        // filterMap comes untyped from the request params; the raw cast is unchecked, so a wrong
        // value type only fails when SearchFilterTool reads it.
        Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
        if(null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    public static <bool> BoolQueryBuilder searchNerDropMatchQuery(TaichiContext taichiContext, Integer source,
                                                                  Map<String, List<String>> synonymWordsMap, String productWords,
                                                                  String oriProductWords,  Map<String, String> nerResult,
                                                                  String distinctWords, String productEnd, String brandWords,
                                                                  String othersWords,
                                                                  List<String> historyList, List<Float> queryEmb ) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        // The order here fixes which NER fields are dropped first: later fields fall off earlier
        // when candidates are shortened below.
        List<String> nerNameList = Arrays.asList("brand", "pattern", "material", "style", "color", "occasion", "season", "place");
        List<String> nerResList = new ArrayList<>();
        // Multi-valued NER fields arrive joined by "#"; they are rejoined with spaces so they
        // match as separate terms. A missing key yields "" and is skipped.
        String consumer = StringUtils.join(MapUtils.getString(nerResult, "consumer", "").split("#"), " ");
        if (StringUtils.isNotBlank(consumer)) {
            nerResList.add(oriProductWords + " " + consumer);
        } else {
            nerResList.add(oriProductWords);
        }
        for (String word : nerNameList) {
            String wordRes = MapUtils.getString(nerResult, word, "");
            if (StringUtils.isNotBlank(wordRes)) {
                nerResList.add(StringUtils.join(wordRes.split("#"), " "));
            }
        }
        List<String> queryList = new ArrayList<>();
        for (int i = 0; i < nerResList.size(); i++) {
            List<String> newNerResList = nerResList.subList(0, nerResList.size() - i);
            // The list is cut from the end, so queryList runs from the full NER expansion down to
            // the product words (plus consumer) alone; e.g. three entries A,B,C give "A B C", "A
            // B", "A".
            queryList.add(StringUtils.join(newNerResList, " "));
        }
        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(queryList);
        List<String> remainQueryList = new ArrayList<>();
        // keep the longest queries whose embedding stays similar to the original query
        for (int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0f;
            for (int j = 0;j < nowEmb.size(); j++) {
                // queryEmb is indexed by nowEmb's positions, so it must be at least as long as
                // every returned embedding or get(j) throws.
                score = score + nowEmb.get(j) * queryEmb.get(j);
            }
            // Because queryList is ordered longest first, the first candidate whose dot product
            // with queryEmb falls below 0.5 stops the scan, so shorter candidates are never tried
            // even if they would score higher.
            if (score < 0.5) {
                break;
            } else {
                remainQueryList.add(queryList.get(i));
            }
        }
        if (remainQueryList.isEmpty()) {
            // If even the full expansion scores below 0.5, distinctWords becomes the only NER
            // clause, so the must block below always has at least one should clause.
            remainQueryList.add(distinctWords);
        }
        for (String queryWord : remainQueryList) {
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery("origin_title", queryWord).operator(Operator.AND);
            finalNerQuery.should(nerWordsQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            // For each substitution of key, every other key also present in
                            // queryWord is replaced on top of it; newNerWords is reassigned inside
                            // the inner loop, so replacements for newKey accumulate across its
                            // synonyms rather than each starting from the single-key form.
                            for (String newKey : synonymWordsMap.keySet()) {
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery("origin_title", newNerWords).operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else {
                                    if (queryWord.contains(newKey)) {
                                        List<String> newValue = synonymWordsMap.get(newKey);
                                        for (String newWord : newValue) {
                                            newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                            QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery("origin_title", newNerWords).operator(Operator.AND);
                                            finalNerQuery.should(newNerWordsQueryString);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery);

        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0F);
            finalBrandQuery.should(brandWordsQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40.0F);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10.0F);
                finalBrandQuery.should(brandWordsQueryNewString);
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5.0F);
                                finalBrandQuery.should(newBrandWordsQueryString);
                            }
                        }
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // Exact match on the keyword field with a very large boost so that items whose whole
        // product term equals productWords rank far above partial matches.
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(10000.0F);
        finalProductQuery.should(nerProductWordsQueryString);
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(5000.0F);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        // The exact-product group and the product-end-plus-title group are alternatives: an item
        // qualifies through either one.
        finalProductFinalQuery.should(finalProductQuery);

        // Without productEnd only the exact product-keyword group remains, so items must then
        // match productWords or a synonym form exactly.
        if (StringUtils.isNotBlank(productEnd)) {
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100.0F);
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", newProductWords).boost(50.0F);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            finalProductEndQuery.minimumShouldMatch(1);
            // productWords is used without a blank check, so it must be non-null whenever
            // productEnd is set.
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND).boost(100.0F);
            finalProductContainQuery.should(productContainQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery("origin_title", newProductWords).operator(Operator.AND).boost(10.0F);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);
            finalProductSpecialQuery
                    .must(finalProductEndQuery)
                    .must(finalProductContainQuery);
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }
        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);


        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        // historyList must not be null; its tradeItemIds are never returned again.
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        // Items with source 88 are excluded unless that source is the one requested.
        if (source != 88) {
            finalQuery.mustNot(QueryBuilders.termQuery("source", 88));
        }
        finalQuery
                .mustNot(excludeQuery)
                .mustNot(excludeHisQuery);

        // Opposites are collected for each word of distinctWords and joined with a leading space;
        // any of them appearing in the title (OR) excludes the item.
        String oppositeString = "";
        List<String> othersWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for (String word : othersWordsList) {
            if (oppositeMap.containsKey(word)) {
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if (StringUtils.isNotBlank(oppositeString)) {
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title", oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }
        // This filter is added after the source-88 exclusion, so a positive source other than 88
        // restricts results to that source alone.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
        if(null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


}
