package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class EsItemSearchTool {

	public static <bool> BoolQueryBuilder searchOthersMatchQuery(TaichiContext taichiContext,
																 Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String  productWords,String oriProductWords,
																 String othersWords, List<String> historyList) {

		// Each non-blank word group becomes its own must clause. Blank groups add no constraint.
		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

		//分别求出must中每个参数的子query，每个参数可以是一个bool，也可以只是一个单条件
		if (StringUtils.isNotBlank(brandWords)) { // 品牌分词不为空时
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			// The product and brand synonyms here need an exact key match on the whole phrase. The
			// attribute block below matches any key contained in the text instead.
			if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) { // 同义词不为空，且品牌分词在同义词中
				List<String> value = synonymWordsMap.get(brandWords);
				for (String word : value) {
					String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
					QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
					finalBrandQuery.should(newBrandWordsQueryString);
				}
			}
			if (StringUtils.isNotBlank(productWords)) { // 品牌分词、品类分词都不为空时，品牌分词匹配原标题，即候选标题
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) { // 同义词不为空，且品牌分词在同义词中
					List<String> value = synonymWordsMap.get(brandWords);
					for (String word : value) {
						String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
						QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5);
						finalBrandQuery.should(newBrandWordsQueryString);
					}
				}
			}
			// This requires at least one of the brand alternatives to match. Without it, a bool
			// holding only should clauses inside must would not be forced to match any of them.
			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		/**
		 * query描述处理逻辑：商品分词/➕同义词/结尾词
		 */
		if (StringUtils.isNotBlank(productWords)) {  // 品类分词不为空时
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			List<String> endProductList = new ArrayList<>();
			// The last space-separated token of oriProductWords is taken as the end word, so "red
			// long dress" gives "dress". oriProductWords must be non-null whenever productWords is
			// not blank. A blank-only value splits to an empty list, and then get(size - 1)
			// throws.
			List<String> productList = Arrays.asList(oriProductWords.split(" "));
			// The end word of the original product phrase is always added first. Each synonym
			// variant then adds its own end word, so duplicates can appear in the list.
			endProductList.add(productList.get(productList.size() - 1));
			if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) { // 同义词不为空、且库中有品类词
				List<String> value = synonymWordsMap.get(oriProductWords);
				for (String word : value) {
					String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);
					List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
					endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
					// Sorting the tokens makes the synonym variant independent of word order, so
					// "long red dress" and "red long dress" both become "dress long red". This
					// assumes algo_update_product.keyword stores its tokens in the same sorted
					// form.
					Collections.sort(newProductWordsList);
					newProductWords = StringUtils.join(newProductWordsList," ").trim();
					QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
					finalProductQuery.should(newProductWordsQueryString);
				}
			}
			finalProductQuery.minimumShouldMatch(1);
			finalQuery.must(finalProductQuery);
			if (!endProductList.isEmpty()) { // 结尾词不为空
				for (String productEnd : endProductList) {
					QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100);// 结尾词分词
					finalProductEndQuery.should(productEndQueryString);
				}
				finalProductEndQuery.minimumShouldMatch(1);
				// The end-word match is a separate must. A hit therefore needs both a
				// product-phrase match and an end-word match.
				finalQuery.must(finalProductEndQuery);
			}

		}

		/**
		 * query描述处理逻辑：实体词/➕同义词/场景词/风格词/颜色词
		 */
		if (StringUtils.isNotBlank(othersWords)) { // 属性分词不为空
			// Operator.AND requires every analysed term of othersWords in the field. queryName
			// tags the clause so hits show which field matched.
			MatchQueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchTitleString);
			MatchQueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20)
				 .operator(Operator.AND);
			finalAttributeQuery.should(matchCidString);
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (othersWords.contains(key)) { // query的属性词包含同义词的键
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) { // 替换属性词中同义词键为同义词库中的值
							String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
							// Synonym variants get lower boosts than the original words (25 vs 30
							// and 15 vs 20), so literal matches rank higher.
							MatchQueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchTitleString);
							MatchQueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchCidString);
						}
					}
				}
			}
			finalAttributeQuery.minimumShouldMatch(1);
			finalQuery.must(finalAttributeQuery);
		}
		// The combined history/others handling is applied after the must clauses are built. Its
		// returned builder replaces finalQuery.
		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
		QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
		// Any item whose valid_flag equals 1 is dropped from these results.
		finalQuery.mustNot(validItemQuery); // 排除valid_flag=1的item

        // source must be non-null, because unboxing a null Integer here throws. Values of zero or
        // below skip the source filter.
        if (source > 0) {
            // The filter clause restricts hits without affecting the score.
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

		// filterMap is read unchecked from the request params. When the key is absent or the map
		// is empty, no extra filters are added.
		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}

		return finalQuery;
	}

	/**
	 * This builds the query for the given item ids, plus the shared history/source/filter
	 * handling. The synonym map parameter is not read here.
	 */
	public static BoolQueryBuilder searchNegativeMatchQuery(TaichiContext taichiContext,
															Integer source,
															Map<String, List<String>> synonymWordsMap,
															String distinctWords,
															List<String> historyList,
															List<String> validIdList
														) {

		// Hits are limited to the tradeItemIds in validIdList. A terms query with an empty list
		// matches nothing.
		QueryBuilder validIdQuery = QueryBuilders.termsQuery("tradeItemId", validIdList);

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);
		finalQuery.must(validIdQuery);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}
		return finalQuery;
	}

	public static <bool> BoolQueryBuilder searchProductBottomMatchQuery(TaichiContext taichiContext,
																 Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String productWords,String oriProductWords,
																 String othersWords, List<String> historyList) {

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

		// 品牌词Match：品牌名/同义词至少满足一个
		if (StringUtils.isNotBlank(brandWords)) {
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			if (!synonymWordsMap.isEmpty()) {
				for (String key : synonymWordsMap.keySet()) {
					// This brand lookup uses substring containment, unlike the exact-key lookup in
					// searchOthersMatchQuery. A key appearing anywhere inside brandWords triggers
					// a replacement.
					if (brandWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
							QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
							finalBrandQuery.should(newBrandWordsQueryString);
						}
					}
				}
			}

			if (StringUtils.isNotBlank(productWords)) {
				// Unlike searchOthersMatchQuery, which uses a phrase query, this needs all brand
				// terms in the title in any order.
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (brandWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
								QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5);
								finalBrandQuery.should(newBrandWordsQueryString);
							}
						}
					}
				}
			}
			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		// 商品词Match：1. 商品词/同义词Match上context 2. 商品词最后一个词/同义词Match结尾词且商品词/同义词Match原标题
		if (StringUtils.isNotBlank(productWords)) {
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			List<String> endProductList = new ArrayList<>();
			List<String> productList = Arrays.asList(oriProductWords.split(" "));
			endProductList.add(productList.get(productList.size() - 1));
			if (!synonymWordsMap.isEmpty()) {
				for (String key : synonymWordsMap.keySet()) {
					if (oriProductWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							// Trimming before splitting keeps a leading space from producing an
							// empty first token in the sorted join.
							String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word).trim();
							List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
							endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
							Collections.sort(newProductWordsList);
							newProductWords = StringUtils.join(newProductWordsList," ").trim();
							QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
							finalProductQuery.should(newProductWordsQueryString);
						}
					}
				}
			}
			finalProductQuery.minimumShouldMatch(1);
			// The keyword match is only one should branch of finalProductFinalQuery, not a must on
			// its own.
			finalProductFinalQuery.should(finalProductQuery);


			if (!endProductList.isEmpty()) { // 结尾词不为空
				for (String productEnd : endProductList) {
					QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100);// 结尾词分词
					finalProductEndQuery.should(productEndQueryString);
				}
				finalProductEndQuery.minimumShouldMatch(1);

				// All terms of productWords must appear in origin_title for this branch to match.
				QueryBuilder productContainQueryString = QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND).boost(100);
				finalProductContainQuery.should(productContainQueryString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (productWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
								QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery("origin_title", newProductWords).operator(Operator.AND).boost(10);
								finalProductContainQuery.should(newProductContainQueryString);
							}
						}
					}
				}

				finalProductContainQuery.minimumShouldMatch(1);

				// Both the end-word group and the title-contains group must match for this
				// alternative route.
				finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);
				finalProductFinalQuery.should(finalProductSpecialQuery);
			}

			// This needs at least one route, keyword match or end-word-plus-title, to succeed.
			finalProductFinalQuery.minimumShouldMatch(1);
			finalQuery.must(finalProductFinalQuery);
		}

		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);

		if (source > 0) {
			finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
		}

		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}

		return finalQuery;
	}

	public static <bool> BoolQueryBuilder searchSameCidMatchQuery(TaichiContext taichiContext,
																  Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, List<String> sameProductList,
																  String othersWords, List<String> historyList) {

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

		//分别求出must中每个参数的子query，每个参数可以是一个bool，也可以只是一个单条件
		if (StringUtils.isNotBlank(brandWords)) { // 品牌分词不为空时
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (brandWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
							QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
							finalBrandQuery.should(newBrandWordsQueryString);
						}
					}
				}
			}

			// The brand-to-title clauses are only added when there are same-category product
			// words, mirroring the productWords check in the other builders.
			if (!sameProductList.isEmpty()) { // 有同品类商品词时，品牌分词匹配原标题
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (brandWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
								QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5);
								finalBrandQuery.should(newBrandWordsQueryString);
							}
						}
					}
				}
			}

			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		/**
		 * 同品类召回
		 */
		for (String productWords : sameProductList) { // 每个同品类商品词
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			finalProductQuery.minimumShouldMatch(1);
		}
		// If sameProductList is empty, this adds an empty bool query, which Elasticsearch treats
		// as match-all, so no product constraint applies. sameProductList must be non-null.
		finalQuery.must(finalProductQuery);

		/**
		 * query描述处理逻辑：实体词/➕同义词/场景词/风格词/颜色词
		 */
		QueryReWriteTool.attributeJudge(othersWords);
		if (StringUtils.isNotBlank(othersWords)) { // 属性分词不为空
			MatchQueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchTitleString);
			MatchQueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchCidString);
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (othersWords.contains(key)) { // query的属性词包含同义词的键
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) { // 替换属性词中同义词键为同义词库中的值
							String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
							MatchQueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchTitleString);
							MatchQueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchCidString);
						}
					}
				}
			}
			finalAttributeQuery.minimumShouldMatch(1);
			finalQuery.must(finalAttributeQuery);
		}

		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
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
