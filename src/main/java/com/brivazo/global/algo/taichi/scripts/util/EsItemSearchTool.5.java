package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * Builds the Elasticsearch boolean queries for item search,
 * in an embedding-based variant and a TF-IDF-based variant.
 */
public class EsItemSearchTool {
    /**
     * 基于实体识别的结果动态组装query
     */
    public static <bool> BoolQueryBuilder searchEmbDropMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
                                                                  String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                                  String brandWords, String othersWords, List<String> historyList, List<Float> queryEmb) {
        // Embedding-based variant. The final query must match the NER clause group and the product
        // clause group, and also the brand group when brand words are present. Source,
        // opposite-word and filterMap restrictions are layered on top of that.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery(); // 最终query
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery(); // 品牌query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery(); // 完全匹配商品词query
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery(); // ner结果query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        // Each entry of otherRes is a space-separated group of words. That group is stripped out
        // of distinctWords to form one candidate query. A null othersWords throws here.
        List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(Arrays.asList(othersWords.split(" ")));
        List<String> othersResList = new ArrayList<>();
        for(String word: otherRes) {
            String nowOthersWords = distinctWords;
            for(String cur: word.split(" ")) {
                nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
            }
            othersResList.add(nowOthersWords);
        }

        // Embeddings come back in the same order as othersResList. Index i is used below to pair
        // each score with its candidate string.
        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
        List<String> remainQueryList = new ArrayList<>();
        // 计算相似度
        for(int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0;
            for(int j = 0; j < nowEmb.size(); j++) {
                // The score is a plain dot product. queryEmb must be at least as long as every
                // candidate embedding, or get(j) throws IndexOutOfBoundsException.
                score += nowEmb.get(j) * queryEmb.get(j);
            }
            // Candidates scoring under 0.8 are dropped. The TF-IDF variant uses 0.7 at the same
            // step.
            if(score < 0.8) {
                continue;
            }
            // 相似度设置一个阈值
            // 如果大于阈值，那么将这个分词保存
            remainQueryList.add(othersResList.get(i).trim());
        }
        // If every candidate was dropped, the whole distinctWords becomes the single query. This
        // keeps the NER should-group from being empty.
        if(remainQueryList.isEmpty()) {
            remainQueryList.add(distinctWords);
        }
        // 控制长度
        if(remainQueryList.size() >= 10) {
            // Only the last 10 candidates are kept. With 14 candidates, subList(4, 14) keeps
            // indices 4 to 13. The result is a view backed by the original list.
            remainQueryList = remainQueryList.subList(remainQueryList.size()-10, remainQueryList.size());
        }
        // 对每一个词进行query构建
        for(String queryWord: remainQueryList) {
            // The boost grows with the number of space-separated tokens. "red cotton dress" gives
            // 10 * 3 = 30. An empty string still splits into one element, so its boost is 10.
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery(
                            "origin_title", queryWord)
                    .boost(10 * Arrays.asList(queryWord.split(" ")).size())
                    .operator(Operator.AND);
            finalNerQuery.should(nerWordsQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            // For every synonym of a key that the query word contains, a rewritten
                            // phrase is built. Each rewrite becomes an extra should clause.
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            for (String newKey : synonymWordsMap.keySet()) {
                                // The matching key itself adds its rewrite once. Every other key
                                // also present in queryWord is then applied on top of newNerWords.
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                    "origin_title", newNerWords)
                                            .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                            .operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else if (queryWord.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        // newNerWords is reassigned, so later synonyms replace
                                        // text in the already rewritten phrase, not the original.
                                        // A clause is added after each step.
                                        newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                        QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                        "origin_title", newNerWords)
                                                .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                                .operator(Operator.AND);
                                        finalNerQuery.should(newNerWordsQueryString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // minimumShouldMatch(1) turns this group into a requirement: at least one phrase, original
        // or synonym, must fully match origin_title. Adding it under must also makes it contribute
        // to scoring.
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery); // 参与相似度求解

        // The brand group is added only for a non-blank brand. Otherwise no brand constraint is
        // applied.
        if (StringUtils.isNotBlank(brandWords)) {
            // brand_words query
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery(
                            "brand.keyword_normalize", brandWords)
                    .boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            // synonymWordsMap
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                            "brand.keyword_normalize", newBrandWords)
                                    .boost(40);
                            finalBrandQuery.should(newBrandWordsQueryString);

                        }
                    }
                }
            }
            // 在商品词不为空的情况下，同品牌词提权
            if (StringUtils.isNotBlank(productWords)) {
                // A brand found in the title is an alternative way to satisfy the brand group,
                // weighted 10, or 5 for synonyms. It is only added when product words are
                // non-blank.
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title",
                                brandWords).operator(Operator.AND)
                        .boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
                // synonymWordsMap
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                                "origin_title", newBrandWords).operator(Operator.AND)
                                        .boost(5);
                                finalBrandQuery.should(newBrandWordsQueryString);

                            }
                        }
                    }
                }
            }
            // At least one brand clause must match, whether keyword field or title.
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // 如果能完全匹配的话，我认为这也是一个好的query，而且大概率会包含完整的品牌信息（这个应该是避免不了的）
        // 添加商品词query
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery(
                        "algo_update_product.keyword", productWords)
                .boost(10000);
        finalProductQuery.should(nerProductWordsQueryString);
        // synonymWordsMap
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                // Synonym keys are looked up in oriProductWords, not productWords. The rewritten
                // string is also derived from oriProductWords.
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        // Arrays.asList is fixed-size but sortable in place. Sorting yields a
                        // canonical token order before the exact keyword match. For example,
                        // "shirt blue" becomes "blue shirt".
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery(
                                        "algo_update_product.keyword", newProductWords)
                                .boost(5000);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        // finalProductQuery is one should branch of finalProductFinalQuery. The productEnd branch
        // below is the alternative.
        finalProductFinalQuery.should(finalProductQuery);

        // 当productEnd不为空的时候，使用特定query
        if(StringUtils.isNotBlank(productEnd)) {
            // 第一个must：末端商品词query
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery(
                            "algo_update_product_end.keyword", productEnd)
                    .boost(100);
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery(
                                            "algo_update_product_end.keyword", newProductWords)
                                    .boost(50);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            // At least one end-word clause (original boost 100, synonym 50) must match.
            finalProductEndQuery.minimumShouldMatch(1);

            // 第二个must：商品词整体query
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery(
                            "origin_title", productWords).operator(Operator.AND)
                    .boost(100);
            // The title must contain every productWords token, because of Operator.AND. Synonym
            // rewrites carry boost 10.
            finalProductContainQuery.should(productContainQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery(
                                            "origin_title", newProductWords).operator(Operator.AND)
                                    .boost(10);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);

            // This branch needs both the product end match and the full product phrase in the
            // title.
            finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);

            // finalProductSpecialQuery和finalProductQuery是或的关系
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }

        // The product requirement is met by either the exact keyword match or the end-plus-title
        // branch.
        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);

        // all_query逻辑，不过分关注具体哪个品牌哪个商品词类型的
        finalQuery = allQuery(finalQuery, historyList);

        // Unless the caller asks for source 88, documents from source 88 are excluded.
        if (source != 88) { // 过滤88这个渠道的数据
            finalQuery.mustNot(QueryBuilders.termQuery("source", 88));
        }
        // 对应的词形成反向意思，过滤减掉
        String oppositeString = "";
        // Each word of distinctWords with an entry in oppositeMap contributes its opposite. The
        // string keeps a leading space, but the isNotBlank check and the match query tolerate it.
        List<String> othersWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for (String word: othersWordsList) {
            if(oppositeMap.containsKey(word)) {
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)) {
            // Operator.OR means a title containing any single opposite word is excluded.
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title", oppositeString)
                    .operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }
        // A positive source restricts results to that source through a non-scoring filter clause.
        // A null source throws on unboxing at the 88 comparison.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // filterMap comes from request params with an unchecked cast. It is applied only when
        // present and non-empty.
        Map<String, List<Object>> filterMap =
                (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }


    /**
     * 基于实体识别的结果动态组装query
     */
    public static <bool> BoolQueryBuilder searchTfIdfDropMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
                                                                    Map<String, String> oriToLemmaMap,
                                                                    String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                                    String brandWords, String othersWords, List<String> historyList) {
        // TF-IDF variant. It follows the same clause structure as the embedding variant, but
        // candidate queries are formed from lemmatized words that are not product or brand words
        // and not TF-IDF words. The query embedding is computed here rather than passed in.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery(); // 最终query
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery(); // 品牌query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery(); // 完全匹配商品词query
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery(); // ner结果query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));

        List<String> productWordsList = Arrays.asList(oriProductWords.split(" "));
        List<String> brandWordsList = new ArrayList<>();
        // 品牌词词形还原
        for(String word: brandWords.split(" ")) {
            // Brand words without a lemma entry are kept as they are.
            if(oriToLemmaMap.containsKey(word)) {
                word = oriToLemmaMap.get(word);
            }
            brandWordsList.add(word);
        }
        // The lemmatized brand is later stripped from each candidate query, while the brand
        // clauses still use the raw brandWords.
        String lemmaBrandWords = StringUtils.join(brandWordsList, " ");
        List<String> resDistinctWordsList = new ArrayList<>();
        // distinctWords is rebuilt from lemmas with a leading space and trimmed after the loop.
        // From this point on, all later uses see the lemmatized form.
        distinctWords = "";
        for(String word: distinctWordsList) {
            if(oriToLemmaMap.containsKey(word)) {
                word = oriToLemmaMap.get(word);
            }
            distinctWords = distinctWords + " " + word;
            // The lemma is compared against oriProductWords tokens in their original form and
            // against the brand lemmas. A product word whose lemma differs from its original form
            // is therefore kept.
            if(!productWordsList.contains(word) && !brandWordsList.contains(word)) {
                resDistinctWordsList.add(word);
            }
        }
        String resDistinctWords = StringUtils.join(resDistinctWordsList, " ");
        distinctWords = distinctWords.trim();

        // 别用原始的算embedding，用替换后的句子计算embedding
        List<Float> queryEmb = EsTool.getTxtStringEmb(distinctWords);

        List<String> tfIdfRes = new ArrayList<>();
        // 通过商品词获取tfIdf的分词结果
        SearchRequest searchProductRequest = EsKeywordRelationTool.productWordInfoTagQuery(taichiContext, oriProductWords, 1);
        // Only the first hit whose lowercased "word" equals oriProductWords supplies TF-IDF words.
        // A missing tfIdfWord field yields an empty list.
        List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
        for(Map<String, Object> tmp: wordResult) {
            if(MapUtils.getString(tmp, "word", "").toLowerCase().equals(oriProductWords)) {
                tfIdfRes.addAll((List<String>) MapUtils.getObject(tmp, "tfIdfWord", new ArrayList<>()));
                break;
            }
        }
        // 从resDistinctWords中去除tfIdf的词
        for (String word: tfIdfRes) {
            // Each TF-IDF word is replaced out of resDistinctWords. This can leave extra spaces,
            // which is why blank pieces are filtered out below.
            resDistinctWords = QueryReWriteTool.getReplace(resDistinctWords, word, "");
        }

        List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(
                        Arrays.asList(resDistinctWords.split(" ")).stream().filter(s->StringUtils.isNotBlank(s)).collect(Collectors.toList()));

        // todo: 这里加一个验证【构造一个toys kids的数据，与只有toys数据的场景】
        List<Float> Emb1 = EsTool.getTxtStringEmb("toys kids"), Emb2 = EsTool.getTxtStringEmb("toys ");
        float scoreX = 0;
        for(int j = 0; j < Emb1.size(); j++) {
            scoreX += Emb1.get(j) * Emb2.get(j);
        }

        // Each candidate is distinctWords with one group removed, as in the embedding variant.
        List<String> othersResList = new ArrayList<>();

        for(String word: otherRes) {
            String nowOthersWords = distinctWords;
            for(String cur: word.split(" ")) {
                nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
            }
            othersResList.add(nowOthersWords);
        }

        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
        List<String> remainQueryList = new ArrayList<>();
        // 计算相似度
        for(int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0;
            for(int j = 0; j < nowEmb.size(); j++) {
                // Dot product against the lemmatized-sentence embedding. queryEmb must be at least
                // as long as each candidate embedding.
                score += nowEmb.get(j) * queryEmb.get(j);
            }
            // The threshold is 0.7 here, lower than the 0.8 used in the embedding variant.
            if(score < 0.7) {
                continue;
            }
            // 相似度设置一个阈值
            // 如果大于阈值，那么将这个分词保存
            remainQueryList.add(othersResList.get(i).trim());
        }
        // If all candidates are rejected, the whole lemmatized distinctWords is used.
        if(remainQueryList.isEmpty()) {
            remainQueryList.add(distinctWords);
        }
        // 控制长度
        if(remainQueryList.size() >= 10) {
            // Keeps the last 10 candidates, as a subList view.
            remainQueryList = remainQueryList.subList(remainQueryList.size()-10, remainQueryList.size());
        }
        // 对每一个词进行query构建
        for(String queryWord: remainQueryList) {
            // 先去除品牌词，避免重复
            queryWord = QueryReWriteTool.getReplace(queryWord, lemmaBrandWords, "");
            // The boost counts tokens after the brand has been removed. Leftover spaces can create
            // empty tokens in split(" ") and raise the count.
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery(
                            "origin_title", queryWord)
                    .boost(10 * Arrays.asList(queryWord.split(" ")).size())
                    .operator(Operator.AND);
            finalNerQuery.should(nerWordsQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            for (String newKey : synonymWordsMap.keySet()) {
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                    "origin_title", newNerWords)
                                            .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                            .operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else if (queryWord.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        // The rewrite chains across other keys present in
                                        // queryWord, adding a clause after each step.
                                        newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                        QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                        "origin_title", newNerWords)
                                                .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                                .operator(Operator.AND);
                                        finalNerQuery.should(newNerWordsQueryString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery); // 参与相似度求解

        // The brand group matches the embedding variant and uses raw brandWords, not the lemmas.
        if (StringUtils.isNotBlank(brandWords)) {
            // brand_words query
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery(
                            "brand.keyword_normalize", brandWords)
                    .boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            // synonymWordsMap
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                            "brand.keyword_normalize", newBrandWords)
                                    .boost(40);
                            finalBrandQuery.should(newBrandWordsQueryString);

                        }
                    }
                }
            }
            // 在商品词不为空的情况下，同品牌词提权
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title",
                                brandWords).operator(Operator.AND)
                        .boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
                // synonymWordsMap
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                                "origin_title", newBrandWords).operator(Operator.AND)
                                        .boost(5);
                                finalBrandQuery.should(newBrandWordsQueryString);

                            }
                        }
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // 如果能完全匹配的话，我认为这也是一个好的query，而且大概率会包含完整的品牌信息（这个应该是避免不了的）
        // 添加商品词query
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery(
                        "algo_update_product.keyword", productWords)
                .boost(10000);
        finalProductQuery.should(nerProductWordsQueryString);
        // synonymWordsMap
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                // Synonyms are looked up in oriProductWords, and tokens are sorted for the exact
                // keyword match.
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery(
                                        "algo_update_product.keyword", newProductWords)
                                .boost(5000);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        finalProductFinalQuery.should(finalProductQuery);

        // 当productEnd不为空的时候，使用特定query
        if(StringUtils.isNotBlank(productEnd)) {
            // 第一个must：末端商品词query
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery(
                            "algo_update_product_end.keyword", productEnd)
                    .boost(100);
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery(
                                            "algo_update_product_end.keyword", newProductWords)
                                    .boost(50);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            finalProductEndQuery.minimumShouldMatch(1);

            // 第二个must：商品词整体query
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery(
                            "origin_title", productWords).operator(Operator.AND)
                    .boost(100);
            finalProductContainQuery.should(productContainQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery(
                                            "origin_title", newProductWords).operator(Operator.AND)
                                    .boost(10);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);

            // Both the product end match and the full product phrase in the title are required in
            // this branch.
            finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);

            // finalProductSpecialQuery和finalProductQuery是或的关系
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }

        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);

        // all_query逻辑，不过分关注具体哪个品牌哪个商品词类型的
        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

        // A positive source adds a non-scoring term filter on source.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        Map<String, List<Object>> filterMap =
                (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }


}
