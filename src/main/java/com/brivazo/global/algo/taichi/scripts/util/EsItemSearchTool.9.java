package com.brivazo.global.algo.taichi.scripts.util;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsItemSearchTool {
    private static final Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);

    /**
     * 同类目完全匹配查询：title/cid 匹配、同义词替换、商品词及品牌词加权
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param distinctWords
     * @param brandWords
     * @param sameProductList
     * @param productEndWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchSameCidFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            String distinctWords, String brandWords, List<String> sameProductList, String productEndWords, List<String> historyList) {

        // These are AND matches, so every analyzed term of distinctWords must appear in the field.
        // Title outranks category, 100 to 90.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString").boost(100f).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString").boost(90f).operator(Operator.AND);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

        // Documents whose valid_flag is 1 are excluded.
        QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
        finalQuery.mustNot(validItemQuery);

        finalQuery.should(matchTitleString);
        finalQuery.should(matchCidString);

        // product
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        for (String productWords : sameProductList) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);
            // This is set inside the loop, so it only takes effect when sameProductList has items.
            // An empty list leaves an empty bool under must, which Elasticsearch treats as
            // match-all.
            finalProductQuery.minimumShouldMatch(1);
        }
        // Whether sameProductList is empty or not, every hit must match at least one product word
        // through the exact keyword field.
        finalQuery.must(finalProductQuery);

        // The last product word must match exactly as a keyword. An empty productEndWords is still
        // sent as a required clause.
        QueryBuilder productWordsEndQuery = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEndWords);
        finalQuery.must(productWordsEndQuery);

        // brand
        if (StringUtils.isNotBlank(brandWords)) {
            BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100f);
            finalBrandQuery.should(brandWordsQueryString);

            // Brand synonyms are looked up by the whole brand string, not by substring. This
            // differs from the distinctWords expansion below, which uses contains.
            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                List<String> value = synonymWordsMap.get(brandWords);
                for (String word : value) {
                    String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                    QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40f);
                    finalBrandQuery.should(newBrandWordsQueryString);
                }
            }

            // Phrase matches of the brand in the title are added only when product words exist.
            // They carry small boosts (10 and 5 for synonyms), so a title mention counts far less
            // than a brand field match at 100 or 40.
            if (!sameProductList.isEmpty()) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10f);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5f);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            // At least one brand clause must hit: the exact field, a synonym, or a title phrase.
            finalBrandQuery.minimumShouldMatch(1);

            finalQuery.must(finalBrandQuery);
        }

        // Every synonym key contained in distinctWords adds title and category clauses at half
        // boost or lower (50/40). Each replacement is applied to the original distinctWords, one
        // at a time.
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                // contains is a substring test, so any key that appears inside distinctWords
                // triggers the rewrite. A key that is only part of a longer word triggers it as
                // well.
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);

                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString").boost(50f)
                                .operator(Operator.AND);
                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString").boost(40f)
                                .operator(Operator.AND);
                        finalQuery.should(newMatchTitleString);
                        finalQuery.should(newMatchCidString);
                    }
                }
            }
        }

        // The bool already has must clauses, so without this setting the should clauses would only
        // add score. Setting it to 1 requires at least one title or cid match, original or
        // rewritten.
        finalQuery.minimumShouldMatch(1);

        // The source filter goes into filter context, so it narrows the hits without changing
        // their score. It is skipped when source is zero or negative. The value is sent as a
        // string term, for example 3 becomes "3".
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        // The filterMap comes from request params and is applied last, after all scoring clauses
        // are in place. A null or empty map leaves the query unchanged.
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 混合产品完全匹配查询：title/cid 短语及字符串匹配、同义词替换、商品词加权
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param cidSpecialList
     * @param distinctWords
     * @param withoutStop
     * @param productWords
     * @param oriProductWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchMixProductFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            List<String> cidSpecialList, String distinctWords, String withoutStop, String productWords, String oriProductWords,
            List<String> historyList) {

        // slop(0) requires the words in exact order with no gaps. Exact phrases on the full words
        // score highest (200/190), then phrases without stop words (150/140), then unordered AND
        // matches (100/90).
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctWords).queryName("titlePhrase").boost(200f).slop(0);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctWords).queryName("cidPhrase").boost(190f).slop(0);

        QueryBuilder matchTitleWithoutPhrase = QueryBuilders.matchPhraseQuery("title", withoutStop).queryName("titlePhrase").boost(150f).slop(0);
        QueryBuilder matchCidWithoutPhrase = QueryBuilders.matchPhraseQuery("cid", withoutStop).queryName("cidPhrase").boost(140f).slop(0);

        QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", distinctWords).queryName("titleString").boost(100f).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", distinctWords).queryName("cidString").boost(90f).operator(Operator.AND);

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        // Items already listed in historyList are excluded by tradeItemId.
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);

        // Documents with noUpdateCount of 1 or more are dropped.
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        // When productWords is blank, finalProductQuery stays an empty bool. As a must clause it
        // then matches all documents, so the product constraint is effectively absent.
        if (StringUtils.isNotBlank(productWords)) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    // Synonym keys are searched in oriProductWords, but the unrewritten clause
                    // above uses productWords. The rewrites therefore start from the original
                    // form.
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);

                            // Tokens are sorted so the rewritten product words match a stored
                            // value regardless of word order. For example, "b a" becomes "a b".
                            // Arrays.asList gives a fixed-size list, which is enough for sorting
                            // in place.
                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            Collections.sort(newProductWordsList);
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();

                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product", newProductWords).boost(40f);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
        }

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                .must(finalProductQuery)
                .mustNot(excludeQuery)
                .mustNot(excludeHisQuery)
                .mustNot(noUpdateQuery)
                .should(matchTitlePhrase)
                .should(matchCidPhrase)
                .should(matchTitleWithoutPhrase)
                .should(matchCidWithoutPhrase)
                .should(matchTitleString)
                .should(matchCidString);

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);

                        for (String newKey : synonymWordsMap.keySet()) {
                            // When the inner key is the outer key itself, only the single
                            // replacement from the enclosing loop is added. Its boosts
                            // (100/90/50/40) are lower than the unrewritten phrase and string
                            // clauses.
                            if (newKey.equals(key)) {
                                QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(100f)
                                        .slop(0);
                                QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(90f).slop(0);
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(50f)
                                        .operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(40f)
                                        .operator(Operator.AND);

                                finalQuery.should(newMatchTitlePhrase);
                                finalQuery.should(newMatchCidPhrase);
                                finalQuery.should(newMatchTitleString);
                                finalQuery.should(newMatchCidString);
                            } else {
                                // This branch covers a second synonym key found in the original
                                // distinctWords. The first key has already been replaced, so the
                                // clauses here match text with both keys rewritten.
                                if (distinctWords.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        // newDistinctWords is reassigned here, so replacements
                                        // build on each other within this loop. Each newWord is
                                        // applied to the text left by the previous step, and every
                                        // intermediate combination gets its own should clauses.
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);

                                        QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(100f)
                                                .slop(0);
                                        QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(90f)
                                                .slop(0);
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(50f)
                                                .operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(40f)
                                                .operator(Operator.AND);

                                        finalQuery.should(newMatchTitlePhrase);
                                        finalQuery.should(newMatchCidPhrase);
                                        finalQuery.should(newMatchTitleString);
                                        finalQuery.should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // At least one title or cid clause, original or synonym-rewritten, must match in addition
        // to the must clauses.
        finalQuery.minimumShouldMatch(1);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 按搜索源及查询词构建查询
     * 
     * @param taichiContext
     * @param source
     * @param sourceIdList
     * @param sourceQuery
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchWebsiteQuery(TaichiContext taichiContext, Integer source, List<String> sourceIdList, String sourceQuery,
            List<String> historyList) {

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // 搜索源
        for (String id : sourceIdList) {
            QueryBuilder idQueryString = QueryBuilders.matchQuery("source", id);
            finalQuery.must(idQueryString);
        }

        // Title and cid clauses are added only for a non-blank sourceQuery. Without it, hits are
        // constrained only by source ids, history and filters.
        if (StringUtils.isNotBlank(sourceQuery)) {
            // title string
            QueryBuilder sourceQueryTitleString = QueryBuilders.matchQuery("origin_title", sourceQuery).operator(Operator.AND);
            finalQuery.should(sourceQueryTitleString);

            QueryBuilder sourceQueryCidString = QueryBuilders.matchQuery("cid", sourceQuery).operator(Operator.AND);
            finalQuery.should(sourceQueryCidString);
            // This makes either the title or the cid AND match mandatory.
            finalQuery.minimumShouldMatch(1);
        }

        // The history exclusion is applied after the query clauses are built, on the same bool.
        finalQuery = allQuery(finalQuery, historyList);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 按搜索源、品牌词、商品词及属性词构建查询
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param brandWords
     * @param productWords
     * @param oriProductWords
     * @param othersWords
     * @param historyList
     * @param sourceIdList
     * @return
     */
    public static BoolQueryBuilder searchWebsiteProductQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            String brandWords, String productWords, String oriProductWords, String othersWords, List<String> historyList, List<String> sourceIdList) {

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

        // 搜索源
        for (String id : sourceIdList) {
            QueryBuilder idQueryString = QueryBuilders.matchQuery("source", id);
            finalQuery.must(idQueryString);
        }

        // brand
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100f);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);

                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40f);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }

            // Title matches on the brand are added only when product words are present, with the
            // same low boosts of 10 and 5.
            if (StringUtils.isNotBlank(productWords)) {
                // This uses an AND match, not a phrase, so brand words may appear in the title in
                // any order.
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10f);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);

                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5f);
                                finalBrandQuery.should(newBrandWordsQueryString);
                            }
                        }
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);

            finalQuery.must(finalBrandQuery);
        }

        // product 商品词
        if (StringUtils.isNotBlank(productWords)) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);

                            // The tokens are sorted for the same reason as in the mixed-product
                            // builder. This matters even more here because the target is a
                            // .keyword field that matches only the exact whole string.
                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            Collections.sort(newProductWordsList);
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();

                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40f);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }

        // 属性词 title + cid
        if (StringUtils.isNotBlank(othersWords)) {

            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30f).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);

            QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20f).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);

                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25f)
                                    .operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);

                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15f)
                                    .operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }

            finalAttributeQuery.minimumShouldMatch(1);

            finalQuery.must(finalAttributeQuery);
        }

        // The default -1 is used whenever sourceIdList does not form a single integer.
        Integer sourceId = -1;
        try {
            // sourceId is parsed only when the joined list is one integer. ["12"] gives 12.
            // ["12","34"] joins to "12 34" and fails to parse, as does an empty list, and sourceId
            // stays -1.
            sourceId = Integer.valueOf(StringUtils.join(sourceIdList, " ").trim());
        } catch (Exception e) {
            log.warn("sourceId result wrong");
        }
        // The parsed sourceId is passed where the other builders pass the source argument.
        // othersWords stands in for distinctWords here.
        finalQuery = allSearchQuery(finalQuery, historyList, sourceId, othersWords);

        // source filter
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }
}
