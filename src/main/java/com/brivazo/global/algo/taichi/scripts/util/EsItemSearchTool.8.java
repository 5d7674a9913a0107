package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Builds Elasticsearch queries for item search: match queries for movies, products, categories,
 * fully matched terms and KNN-style final matches, applying synonyms, history exclusions and filters.
 */
public class EsItemSearchTool {

    /**
     * 电影意图 Query
     *
     * @param taichiContext
     * @param source
     * @param distinctWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchMovieMatchQuery(TaichiContext taichiContext, Integer source, String distinctWords, List<String> historyList) {
        // AND requires every analyzed token of distinctWords in the title, and the boost of 15
        // outweighs the category clause's 5.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(15).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(5).operator(Operator.AND);

        QueryBuilder movieQueryString = QueryBuilders.matchQuery("algo_special_cate_tag", "movie");

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery = allQuery(finalQuery, historyList);
        // The movie tag is mandatory, while title and category are alternatives.
        // minimumShouldMatch below makes one of them required.
        finalQuery.must(movieQueryString).should(matchTitleString).should(matchCidString);
        finalQuery.minimumShouldMatch(1);
        Map<String, List<Object>> filterMap;
        // source is unboxed here, so a null source throws. Zero or negative means no source
        // filter.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        // Unchecked cast from the context params. A missing or empty filterMap leaves the query
        // unchanged.
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            // Reassigned because filterSplit returns the builder to use. It runs last, so it sees
            // every clause built above.
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * 普通商品意图query
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param cidSpecialList
     * @param brandWords
     * @param productWords
     * @param attributeWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchProductMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String brandWords, String productWords, String attributeWords, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        //商品query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

        if (StringUtils.isNotBlank(productWords)) {
            // Exact keyword match on the original product words, boosted 100 so it outranks the
            // synonym rewrites at 40.
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords)
                    .boost(100);
            finalProductQuery.should(productWordsQueryString);

            // synonymWordsMap must be non-null. Matching is by substring, so every key contained
            // in productWords yields one rewrite per synonym.
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            // Each active group requires one of its alternatives, so product and attribute groups
            // are combined as AND through must.
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }

        //属性query
        QueryReWriteTool.attributeJudge(attributeWords + " " + brandWords);
        if (StringUtils.isNotBlank(attributeWords) || StringUtils.isNotBlank(brandWords)) {
            // Attribute and brand are joined with a space, so if one is blank the text has a stray
            // leading or trailing space. With AND, every resulting token must appear in the title.
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", attributeWords + " " + brandWords).queryName("titleString")
                    .boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", attributeWords + " " + brandWords).queryName("cidString")
                    .boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    // Substring test on the joined text, so a key spanning the attribute/brand
                    // boundary can also match.
                    if ((attributeWords + " " + brandWords).contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(attributeWords + " " + brandWords, key, word);
                            // Synonym variants score below the originals: 25 vs 30 for title, 15
                            // vs 20 for cid.
                            QueryBuilder newAttributeWordsQueryString = QueryBuilders.matchQuery("title", newAttributeWords)
                                    .queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newAttributeWordsQueryString);

                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newAttributeWords).queryName("cidString")
                                    .boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }
        // cidSpecialList must be non-null. When non-empty, the item must carry at least one of
        // these special category tags.
        if (!cidSpecialList.isEmpty()) {
            StringUtils.join(cidSpecialList, " ");
            QueryBuilder specialCidQueryString = QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
            finalQuery.must(specialCidQueryString);
        }

        // 过滤掉非正常状态的
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        //过滤掉history
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        //过滤掉noUpdateCount >0
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
        // Excludes items with status 2, items in historyList, and items whose noUpdateCount is 1
        // or more.
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

        Map<String, List<Object>> filterMap;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * endWords match query
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param otherWords
     * @param productWords
     * @param brandWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchProductEndMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String otherWords, String productWords, String brandWords, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        //商品query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalDistinctQuery = QueryBuilders.boolQuery();
        List<String> productEndWordsList = new ArrayList<String>();

        // Only the last space-separated token counts as the product end word, e.g. "red silk
        // dress" gives "dress". Blank productWords yields a single empty token, and null throws.
        List<String> productWordsList = Arrays.asList(productWords.split(" "));
        productEndWordsList.add(productWordsList.get(productWordsList.size() - 1));

        if (!synonymWordsMap.isEmpty()) {
            // Lookup is on the whole productWords string, not a substring as in the other methods,
            // so a multi-word product only expands when it is itself a key.
            if (synonymWordsMap.containsKey(productWords)) {//to do 是否正确 key == value
                List<String> value = synonymWordsMap.get(productWords);
                for (String word : value) {
                    String newProductWords = QueryReWriteTool.getReplace(productWords, productWords, word);
                    List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                    // Each synonym rewrite contributes its own last token, so "silk dress" with
                    // synonym "silk gown" adds "gown" as an alternative end word.
                    productEndWordsList.add(newProductWordsList.get(newProductWordsList.size() - 1));
                }
            }
        }

        for (String productEnd : productEndWordsList) {
            // The very large boost lets the end-word match dominate scoring over brand (100) and
            // title (30) clauses.
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(10000);
            finalProductEndQuery.should(productEndQueryString);
        }
        // One end word, original or synonym, must match exactly on the keyword field.
        finalProductEndQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductEndQuery);

        if (StringUtils.isNotBlank(brandWords)) {
            BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

            // Exact normalized brand match at 100, ahead of the synonym brand match at 40 and the
            // title phrase matches at 10 and 5.
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                // Brand synonyms also need an exact whole-string key, mirroring the product-end
                // lookup.
                if (synonymWordsMap.containsKey(brandWords)) {//to do 是否正确 key == value
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            // Phrase matching of the brand inside origin_title is only offered as an alternative
            // when product words are present.
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty()) {
                    if (synonymWordsMap.containsKey(brandWords)) {//to do 是否正确 key == value
                        List<String> value = synonymWordsMap.get(brandWords);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // otherWords must all appear in the title, or at least one synonym rewrite of them must.
        if (StringUtils.isNotBlank(otherWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", otherWords).queryName("titleString")
                    .boost(30).operator(Operator.AND);
            finalDistinctQuery.should(matchTitleString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (otherWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(otherWords, key, word);
                            QueryBuilder newAttributeWordsQueryString = QueryBuilders.matchQuery("origin_title", newAttributeWords)
                                    .queryName("titleString").boost(25).operator(Operator.AND);
                            finalDistinctQuery.should(newAttributeWordsQueryString);
                        }
                    }
                }
            }
            finalDistinctQuery.minimumShouldMatch(1);
            finalQuery.must(finalDistinctQuery);
        }

        // Called after all must groups are attached, and passes otherWords as the words argument.
        finalQuery = allSearchQuery(finalQuery, historyList, source, otherWords);
        Map<String, List<Object>> filterMap;

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    /**
     * cidWordsMatch
     *
     * @param taichiContext
     * @param source
     * @param cidSpecialList
     * @param finalWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchCidMatchQuery(TaichiContext taichiContext, Integer source, List<String> cidSpecialList,
                                                       String finalWords, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // Without special categories, only finalWords constrains the match. If both are blank,
        // nothing from this method restricts the result.
        if (!cidSpecialList.isEmpty()) {
            QueryBuilder specialCidQueryString = QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
            finalQuery.must(specialCidQueryString);
        }
        if (StringUtils.isNotBlank(finalWords)) {
            // Every token of finalWords must be in origin_title. The clause is unboosted because
            // it is a hard requirement, not a ranking hint.
            QueryBuilder finalWordsQueryString = QueryBuilders.matchQuery("origin_title", finalWords).operator(Operator.AND);
            finalQuery.must(finalWordsQueryString);
        }

        finalQuery = allSearchQuery(finalQuery, historyList, source, finalWords);
        Map<String, List<Object>> filterMap;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * Restricts results to validIdList and then ranks them by title and category match of
     * distinctWords and its synonym rewrites. allWords is handed to allSearchQuery.
     */
    public static BoolQueryBuilder searchKnnFinalMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String distinctWords, List<String> historyList, List<String> validIdList, String allWords) {
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(100).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(90).operator(Operator.AND);

        // Terms query on the candidate ids, used as a must so only these items can be returned.
        QueryBuilder validIdQuery = QueryBuilders.termsQuery("tradeItemId", validIdList);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        // allSearchQuery runs before the clauses below are added to the builder it returns.
        finalQuery = allSearchQuery(finalQuery, historyList, source, allWords);
        finalQuery.must(validIdQuery).should(matchTitleString).should(matchCidString);

        List<String> gotWordList = new ArrayList<String>();

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        //首轮换词
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        // For each first-round variant, every key is scanned again. The key just
                        // replaced adds the first-round variant itself. Any other key found in the
                        // original distinctWords adds second-round variants. Those replacements
                        // chain: each newWord is applied to the string left by the previous one,
                        // not to the first-round variant.
                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                // gotWordList keeps one pair of title/category clauses per
                                // distinct rewritten string, so a variant reached by several paths
                                // is not added twice.
                                if (gotWordList.contains(newDistinctWords)) {
                                    continue;
                                } else {
                                    gotWordList.add(newDistinctWords);
                                }
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                        .boost(50).operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                        .boost(40).operator(Operator.AND);
                                finalQuery.should(newMatchTitleString).should(newMatchCidString);
                            } else {
                                if (distinctWords.contains(newKey)) {
                                    //二轮换词
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        // newDistinctWords is reassigned here, so later keys in
                                        // the outer scan see the text after this replacement.
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                        if (gotWordList.contains(newDistinctWords)) {
                                            continue;
                                        } else {
                                            gotWordList.add(newDistinctWords);
                                        }
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                                .boost(50).operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                                .boost(40).operator(Operator.AND);
                                        finalQuery.should(newMatchTitleString).should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With a must clause present, Elasticsearch would treat the should clauses as optional.
        // Requiring one makes a title or category match on the original or a synonym variant
        // mandatory.
        finalQuery.minimumShouldMatch(1);
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap;
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * fullMatchQuery
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param distinctWords
     * @param brandWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String distinctWords, String brandWords, List<String> historyList) {
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(100).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(90).operator(Operator.AND);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);
        finalQuery.should(matchTitleString).should(matchCidString);

        if (StringUtils.isNotBlank(brandWords)) {
            // Brand must appear as a phrase in the title, original at 100 or synonym at 40.
            QueryBuilder brandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                if (synonymWordsMap.containsKey(brandWords)) {//todo 是否正确 key == value
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(40);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            // When brandWords is non-blank, a brand phrase match is mandatory.
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        List<String> gotWordList = new ArrayList<String>();

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        //首轮换词
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        // Same two-round synonym expansion as the KNN query, including dedup
                        // through gotWordList and chained second-round replacement.
                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                if (gotWordList.contains(newDistinctWords)) {
                                    continue;
                                } else {
                                    gotWordList.add(newDistinctWords);
                                }
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                        .boost(50).operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                        .boost(40).operator(Operator.AND);
                                finalQuery.should(newMatchTitleString).should(newMatchCidString);
                            } else {
                                if (distinctWords.contains(newKey)) {
                                    //二轮换词
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                        if (gotWordList.contains(newDistinctWords)) {
                                            continue;
                                        } else {
                                            gotWordList.add(newDistinctWords);
                                        }
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                                .boost(50).operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                                .boost(40).operator(Operator.AND);
                                        finalQuery.should(newMatchTitleString).should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Requires at least one title/category should to match. Nothing else forces distinctWords
        // to appear, because they are only added as should clauses.
        finalQuery.minimumShouldMatch(1);
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap;
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

}
