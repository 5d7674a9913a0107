package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class EsItemSearchTool {

  /**
   * title - tf_idf
   */
  public static <bool, K> BoolQueryBuilder searchTfIdfOnlyMatchQuery(TaichiContext taichiContext, Integer source,
                                                           Map<String, List<String>> synonymWordsMap, Map<String, String> oriToLemmaMap,
                                                           String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                           String brandWords, String othersWords, List<String> historyList) {
    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();

    // product_end 命中 单独一组 + product 打乱后一组
    BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

    // distinctWords, oriProductWords, brandWords and othersWords are split without null checks, so
    // all must be non-null. An empty string splits to a single empty token.
    List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));
    List<String> productWordsList = Arrays.asList(oriProductWords.split(" "));

    List<String> brandWordsList = new ArrayList<>();
    for (String word : brandWords.split(" ")) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      brandWordsList.add(word);
    }
    String lemmaBrandWords = StringUtils.join(brandWordsList, " ");
    List<String> resDistinctWordsList = new ArrayList<>();
    // distinctWords is rebuilt from here on in lemma form, and the rest of the method uses only
    // this lemmatized version.
    distinctWords = "";
    for (String word : distinctWordsList) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      distinctWords += " " + word;

      // A lemmatized word is compared with the original, unlemmatized product tokens but with the
      // lemmatized brand tokens, so a product word changed by lemmatization is not removed here.
      if (!productWordsList.contains(word) && !brandWordsList.contains(word)) {
        resDistinctWordsList.add(word);
      }
    }
    String resDistinctWords = StringUtils.join(resDistinctWordsList, " ");
    distinctWords = distinctWords.trim();

    // Builds the embedding of the whole lemmatized query once; it is the reference vector for
    // every candidate scored in the loop further down.
    List<Float> queryEmb = EsTool.getTxtStringEmb(distinctWords);
    // Only word-grid combinations of at most 3 tokens are sent to the tf-idf lookup.
    List<String> allDistinctWordsList = QueryReWriteTool.getWordGridProcess(resDistinctWordsList)
        .stream().filter(s -> Arrays.asList(s.split(" ")).size() <= 3)
        .collect(Collectors.toList());
    SearchRequest searchProductRequest =
        EsKeywordRelationTool.productTfIdfQuery(taichiContext, oriProductWords, allDistinctWordsList);
    List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
    Map<String, Float> wordTfIdfMap = new HashMap<String, Float>();
    for (Map<String, Object> tmp : wordResult) {
      String word = MapUtils.getString(tmp, "word", "");
      wordTfIdfMap.put(word, MapUtils.getFloatValue(tmp, "tf_idf", 0.0f));
    }
    List<String> tfIdfRemainList = QueryReWriteTool.getDistinctWordsProcess(
        new ArrayList<String>(wordTfIdfMap.keySet()), allDistinctWordsList);
    Map<String, Float> tfIdfResMap = new HashMap<String, Float>();
    for (String word : tfIdfRemainList) {
      // A remaining word absent from the search result maps to null. Sorting by value or the ">=
      // 0.06" unboxing would then throw.
      tfIdfResMap.put(word, wordTfIdfMap.get(word));
    }
    Map<String, Float> tfIdfMap = new LinkedHashMap<>();
    tfIdfResMap
        .entrySet()
        .stream()
        .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
        .forEachOrdered(e -> tfIdfMap.put(e.getKey(), e.getValue()));

    List<String> othersWordsList = new ArrayList<>();
    for (String word : Arrays.asList(othersWords.split(" "))) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      othersWordsList.add(word);
    }
    List<String> otherList = new ArrayList<>();
    for (String word : resDistinctWords.split(" ")) {
      if (StringUtils.isNotBlank(word) && othersWordsList.contains(word)) {
        otherList.add(word);
      }
    }
    List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(otherList);
    List<String> othersResList = new ArrayList<>();
    for (String word : otherRes) {
      String nowOthersWords = distinctWords;
      for (String cur : word.split(" ")) {
        // Each candidate is the full query with one combination of "others" words removed. These
        // are the texts scored by embedding similarity below.
        nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
      }
      othersResList.add(nowOthersWords);
    }

    String lastWord = productWords.trim();
    List<String> validWordsList = new ArrayList<>();
    String curWord = "";
    // tfIdfMap is sorted by descending tf_idf, so high-weight words (>= 0.06) come first and are
    // appended to the product words. Low-weight words build up curWord cumulatively, e.g. "a", "a
    // b", "a b c".
    for (String word : tfIdfMap.keySet()) {
      if (tfIdfMap.get(word) >= 0.06) {
        lastWord += " " + word;
      } else {
        curWord += " " + word;
        curWord = curWord.trim();
        validWordsList.add(curWord);
      }
    }

    List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
    List<String> resQueryList = new ArrayList<>();
    List<String> remainQueryList = new ArrayList<>();
    if (queryEmb.size() > 0) {
      for (int i = 0; i < queryEmbList.size(); ++i) {
        List<Float> nowEmb = queryEmbList.get(i);
        if (nowEmb.size() > 0) {
          float score = 0.0f;
          // Plain dot product with no normalisation, so the 0.7 cutoff only works as a cosine
          // threshold if both embeddings are unit length. The loop indexes queryEmb by nowEmb's
          // length, so queryEmb must be at least as long as each candidate.
          for (int j = 0; j < nowEmb.size(); ++j) {
            score += nowEmb.get(j) * queryEmb.get(j);
          }
          if (score > 0.7) {
            resQueryList.add(othersResList.get(i));
          }
        }
      }
    }

    // Reversing puts the candidates that came last from getThrowWordGridProcess first. The later
    // cut keeps the tail, and boosts grow with position, so order here decides which candidates
    // survive and which score highest.
    Collections.reverse(resQueryList);

    for (String word : resQueryList) {
      String newWord = word;
      for (String tmpWord : lastWord.split(" ")) {
        if (!newWord.contains(tmpWord)) {
          newWord += " " + tmpWord;
        }
      }
      remainQueryList.add(newWord);
    }
    // Keeps at most the last 5 candidates; with 7 candidates, indices 2..6 remain.
    if (remainQueryList.size() >= 5) {
      remainQueryList = remainQueryList.subList(remainQueryList.size() - 5, remainQueryList.size());
    }
    int weight = 0;
    int should_num = 0;
    for (String queryWord : remainQueryList) {
      // The boost rises by position: the first kept candidate gets 50, the fifth gets 250.
      weight += 1;
      // Brand words are stripped from each candidate because the brand is matched by its own
      // clause in finalBrandQuery.
      queryWord = QueryReWriteTool.getReplace(queryWord, lemmaBrandWords, "");

      QueryBuilder nerWordsQueryString =
          QueryBuilders.matchQuery("origin_title", queryWord).boost(50 * weight)
              .operator(Operator.AND);
      finalNerQuery.should(nerWordsQueryString);
      should_num += 1;
      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (queryWord.contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
              QueryBuilder newNerWordsQueryString =
                  QueryBuilders.matchQuery("origin_title", newNerWords).boost(50 * weight)
                      .operator(Operator.AND);
              finalNerQuery.should(newNerWordsQueryString);
              should_num += 1;
              // This break only leaves the inner synonym-value loop. The outer key loop keeps
              // running, so should_num can pass 10 before the check after the key loop stops the
              // candidate loop.
              if (should_num >= 10) {
                break;
              }
            }
          }
        }
      }
      if (should_num >= 10) {
        break;
      }
    }
    // finalNerQuery is a must clause. When remainQueryList is empty it has no should clauses, and
    // minimumShouldMatch(1) then makes the whole query match nothing.
    finalNerQuery.minimumShouldMatch(1);

    finalQuery.must(finalNerQuery);

    if (StringUtils.isNotBlank(brandWords)) {

      QueryBuilder brandWordsQueryString =
          QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0f);
      finalBrandQuery.should(brandWordsQueryString);

      // The synonym lookup uses the whole brand string as its key, so only an exact match of the
      // full brand phrase expands.
      if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
        List<String> value = synonymWordsMap.get(brandWords);
        for (String word : value) {
          String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
          QueryBuilder newBrandWordsQueryString =
              QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(
                  40.0f);
          finalBrandQuery.should(newBrandWordsQueryString);
        }
      }

      // The brand phrase in the title is an extra should alternative, offered only when product
      // words are present. Otherwise only the brand field can satisfy the must.
      if (StringUtils.isNotBlank(productWords)) {
        QueryBuilder brandWordsQueryNewString =
            QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10.0f);
        finalBrandQuery.should(brandWordsQueryNewString);

        if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
          List<String> value = synonymWordsMap.get(brandWords);
          for (String word : value) {
            String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
            QueryBuilder newBrandWordsQueryString =
                QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5.0f);
            finalBrandQuery.should(newBrandWordsQueryString);
          }
        }
      }
      finalBrandQuery.minimumShouldMatch(1);

      finalQuery.must(finalBrandQuery);
    }


    List<String> productEndWordsList = new ArrayList<>();
    // The caller's productEnd is always the first product_end candidate; each product-word synonym
    // adds its last token after it.
    productEndWordsList.add(productEnd);

    QueryBuilder nerProductWordsQueryString =
        QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(10000.0f);
    finalProductQuery.should(nerProductWordsQueryString);

    if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) {
      List<String> value = synonymWordsMap.get(oriProductWords);
      for (String word : value) {
        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);

        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));

        // The last token of the synonym is taken before sorting, so it stays the real trailing
        // word rather than the alphabetically last one.
        productEndWordsList.add(newProductWordsList.get(CollectionUtils.size(newProductWordsList) - 1));

        // Tokens are sorted so the keyword match sees a fixed order. The list from Arrays.asList
        // can be sorted in place because sort only replaces elements and never resizes.
        Collections.sort(newProductWordsList);
        newProductWords = StringUtils.join(newProductWordsList, " ").trim();

        QueryBuilder newProductWordsQueryString =
            QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(
                5000.0f);
        finalProductQuery.should(newProductWordsQueryString);
      }
    }
    finalProductQuery.minimumShouldMatch(1);
    // A product matches if either the exact product keyword (or a synonym) hits, or the
    // product_end and title-contain checks both hit.
    finalProductFinalQuery.should(finalProductQuery);


    // product_end should
    for (String productEndWord : productEndWordsList) {
      QueryBuilder productEndQueryString =
          QueryBuilders
              .matchQuery("algo_update_product_end.keyword", productEndWord)
              .boost(100.0f);
      finalProductEndQuery.should(productEndQueryString);
    }
    finalProductEndQuery.minimumShouldMatch(1);

    // product_contain should
    QueryBuilder productContainQueryString =
        QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND)
            .boost(100.0f);
    finalProductContainQuery.should(productContainQueryString);

    if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(productWords)) {
      List<String> value = synonymWordsMap.get(productWords);
      for (String word : value) {
        String newProductWords = QueryReWriteTool.getReplace(productWords, productWords, word);

        QueryBuilder newProductContainQueryString =
            QueryBuilders.matchQuery("origin_title", newProductWords)
                .operator(Operator.AND).boost(10.0f);
        finalProductContainQuery.should(newProductContainQueryString);
      }
    }
    finalProductContainQuery.minimumShouldMatch(1);

    finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);


    finalProductFinalQuery.should(finalProductSpecialQuery);
    finalProductFinalQuery.minimumShouldMatch(1);

    finalQuery.must(finalProductFinalQuery);

    // History exclusion and other shared filters are applied by allSearchQuery rather than inline
    // as in the other builders.
    finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

    // A null source throws on unboxing. Zero or a negative value disables the source filter.
    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    // filterMap comes from an untyped params map; a value that is not a Map here causes a
    // ClassCastException.
    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }

  /**
   * nerdroptitle product_soft
   */
  public static <bool> BoolQueryBuilder searchNerDropSoftMatchQuery(TaichiContext taichiContext, Integer source,
                                                             Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String productWords,
                                                             String oriProductWords, String brandWords,
                                                             List<String> newOtherWordsList, List<String> historyList) {

    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();

    QueryBuilder nerProductWordsQueryString =
        QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(1000.0f);
    finalNerQuery.should(nerProductWordsQueryString);

    if (!synonymWordsMap.isEmpty()) {
      for (String key : synonymWordsMap.keySet()) {
        if (productWords.contains(key)) {
          List<String> value = synonymWordsMap.get(key);
          for (String word : value) {
            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
            QueryBuilder newProductWordsQueryString =
                QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords)
                    .boost(200.0f);
            finalNerQuery.should(newProductWordsQueryString);
          }
        }
      }
    }

    // For each NER dimension, a lookup returns the known values. Only those "other" words found as
    // whole space-delimited tokens in a value are added to the title terms.
    List<String> nerNameList =
        Arrays.asList("pattern", "material", "style", "color", "consumer_group", "season");
    List<String> nerResList = new ArrayList<>();
    nerResList.add(oriProductWords);
    if (StringUtils.isNotBlank(brandWords)) {
      nerResList.add(brandWords);
    }
    for (String word : nerNameList) {
      SearchRequest nerSearchRequest =
          EsKeywordRelationTool.queryToNerSubQuery(taichiContext, word, StringUtils.join(newOtherWordsList, " "));
      List<Map<String, Object>> nerResult = EsTool.search(taichiContext, nerSearchRequest);
      if (nerResult.isEmpty()) {
        continue;
      }
      for (Map<String, Object> tmp : nerResult) {
        String wordRes = (String) MapUtils.getObject(tmp, word, "");
        if (StringUtils.isNotBlank(wordRes)) {
          // The result is padded with spaces on both sides so that contains(" " + word + " ")
          // matches whole tokens only, never substrings.
          String resWord = " " + StringUtils.join(wordRes.split("#"), " ") + " ";
          for (String newWord : newOtherWordsList) {
            if (resWord.contains(" " + newWord + " ")) {
              nerResList.add(newWord);
            }
          }
        }
      }
    }

    // Progressively drops trailing terms: i = 0 uses all terms with boost 100, each later step
    // removes one more and lowers the boost by 10. Beyond 10 terms the boost becomes zero or
    // negative.
    for (int i = 0; i < nerResList.size(); ++i) {
      List<String> newNerResList = nerResList.subList(0, nerResList.size() - i);
      QueryBuilder nerWordsQueryString =
          QueryBuilders.matchQuery("title", StringUtils.join(newNerResList, " ")).operator(
              Operator.AND).boost(10 * (10 - i));
      finalNerQuery.should(nerWordsQueryString);

      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (StringUtils.join(newNerResList, " ").contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newNerWords =
                  QueryReWriteTool.getReplace(StringUtils.join(newNerResList, " "), key,
                      word);

              for (String newKey : synonymWordsMap.keySet()) {
                // For the current key, one query with that single replacement is added. Each other
                // matching key applies its replacements cumulatively to newNerWords, and every
                // intermediate string is emitted as its own query.
                if (newKey.equals(key)) {
                  QueryBuilder newNerWordsQueryString =
                      QueryBuilders.matchQuery("title", newNerWords).operator(Operator.AND)
                          .boost(10 * (10 - i));
                  finalNerQuery.should(newNerWordsQueryString);
                } else if (StringUtils.join(newNerResList, " ").contains(newKey)) {
                  List<String> newValue = synonymWordsMap.get(newKey);
                  for (String newWord : newValue) {
                    newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                    QueryBuilder newNerWordsQueryString =
                        QueryBuilders.matchQuery("title", newNerWords).operator(Operator.AND)
                            .boost(10 * (10 - i));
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

    finalQuery.must(finalNerQuery);

    // Excludes status 2, items already in historyList, and items whose noUpdateCount is at least
    // 1.
    QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
    QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
    QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
    finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }

  /**
   * Soft match of the product words on product, title and cid fields.
   */
  public static <bool> BoolQueryBuilder searchSoftMatchQuery(TaichiContext taichiContext, Integer source,
                                                      Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String productWords,
                                                      List<String> historyList) {

    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

    // minimumShouldMatch is set only when product words exist. Without them the query has no
    // should clauses and relies only on the cid and exclusion clauses.
    if (StringUtils.isNotBlank(productWords)) {
      QueryBuilder productWordsQueryString =
          QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(30.0f);
      finalQuery.should(productWordsQueryString);

      QueryBuilder matchTitleString =
          QueryBuilders.matchQuery("title", productWords).queryName("titleString")
              .boost(20.0f).operator(Operator.AND);
      finalQuery.should(matchTitleString);
      QueryBuilder matchCidString =
          QueryBuilders.matchQuery("cid", productWords).queryName("cidString")
              .boost(10.0f).operator(Operator.AND);
      finalQuery.should(matchCidString);

      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (productWords.contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
              QueryBuilder newProductWordsQueryString =
                  QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords)
                      .boost(25.0f);
              finalQuery.should(newProductWordsQueryString);

              QueryBuilder newMatchTitleString =
                  QueryBuilders.matchQuery("title", newProductWords).queryName("titleString")
                      .boost(15.0f).operator(Operator.AND);
              finalQuery.should(newMatchTitleString);
              QueryBuilder newMatchCidString =
                  QueryBuilders.matchQuery("cid", newProductWords).queryName("cidString")
                      .boost(5.0f).operator(Operator.AND);
              finalQuery.should(newMatchCidString);
            }
          }
        }
      }

      finalQuery.minimumShouldMatch(1);
    }

    // cidSpecialList must be non-null. When it is non-empty, an item must carry one of these
    // special category tags.
    if (!cidSpecialList.isEmpty()) {
      QueryBuilder specialCidQueryString =
          QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
      finalQuery.must(specialCidQueryString);
    }

    QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
    QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
    QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
    finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }

}
