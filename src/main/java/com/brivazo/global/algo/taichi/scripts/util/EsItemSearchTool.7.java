package com.brivazo.global.algo.taichi.scripts.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.util.HttpClientUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsItemSearchTool {

    private final static Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);

    //cid匹配
    public static BoolQueryBuilder searchProductWithCidMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String productWords, String oriProductWords, String othersWords, List<String> cidList, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        QueryBuilder cidQueryString = QueryBuilders.termsQuery("sCids",cidList);
        finalQuery.must(cidQueryString);
        //品牌
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            if(StringUtils.isNotBlank(productWords)) {
                // The brand is also looked up in the title only when product words exist.
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
            }
            // Requiring one should clause makes this nested bool act as "brand matches in at least
            // one field". The weights are 100 for brand keyword and 10 for title.
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }
        //主体
        if (StringUtils.isNotBlank(productWords)) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
            finalProductQuery.should(productWordsQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            //同义词替换后的商品词
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                            // Splitting on single spaces and sorting makes the rewritten product
                            // words order-independent before the keyword match. For example,
                            // "shirt cotton" becomes "cotton shirt".
                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            // Arrays.asList returns a fixed-size list backed by the array. Sorting
                            // it in place is allowed, but adding or removing elements is not.
                            Collections.sort(newProductWordsList);
                            // The trim drops the leading space that empty tokens leave behind.
                            // Empty tokens come from doubled or leading spaces and sort first.
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            // At least one clause must match: the original product words or one synonym-rewritten
            // variant. Synonym variants weigh 40, the original weighs 100.
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }
        //属性词
        QueryReWriteTool.attributeJudge(othersWords);
        if (StringUtils.isNotBlank(othersWords)) {
            // Named queries let hits report which clause matched, through matched_queries. Synonym
            // variants reuse the same names.
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title",othersWords).queryName("titleString").boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid",othersWords).queryName("cidString").boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title",newAttributeWords).queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid",newAttributeWords).queryName("cidString").boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            // At least one title or cid clause must match. Each one requires every term (AND).
            // Synonym variants score slightly lower: 25/15 against 30/20.
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);
        // Unless the request itself has source 88, documents with source 88 are always excluded.
        if(source != 88){
            finalQuery.mustNot(QueryBuilders.termQuery("source",88));
        }
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery);
        //相悖验证

        String oppositeString = "";
        // The opposite map is looked up word by word, after splitting the attribute words on
        // single spaces.
        List<String> othersWordsList = Arrays.asList(othersWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for(String word:othersWordsList){
            if(oppositeMap.containsKey(word)){
                // Opposite words build up with a leading space. For example, two hits give " w1
                // w2". The match query tokenizes this, so the extra space has no effect.
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)){
            // The OR operator excludes a document if its title holds any one opposite word.
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title",oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }

        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        // filterMap comes from the request params under the key "filterMap". This is an unchecked
        // cast. A null or empty map leaves the query as built.
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            // filterSplit may return a different builder, so the result is reassigned rather than
            // assumed to be changed in place.
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    //cid多层匹配
    public static BoolQueryBuilder searchCidForMoreMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String allWords, List<String> cidList, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        // Only the first cid is used. cidList must hold at least one element, or subList throws.
        List<String> newCidList = cidList.subList(0, 1);
        QueryBuilder cidQueryString = QueryBuilders.termsQuery("sCids",newCidList);
        finalQuery.must(cidQueryString);
        //属性词
        boolean flag = QueryReWriteTool.attributeJudge(allWords);
        if (StringUtils.isNotBlank(allWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("title",allWords).queryName("titleString").boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid",allWords).queryName("cidString").boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (allWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(allWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title",newAttributeWords).queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid",newAttributeWords).queryName("cidString").boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                            if (flag) {
                                QueryBuilder newMatchDescriptionString = QueryBuilders.matchQuery("description", newAttributeWords).queryName("descriptionString").boost(5).operator(Operator.AND);
                                finalAttributeQuery.should(newMatchDescriptionString);
                            }
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);

        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);

        // Documents with noUpdateCount of 1 or more are excluded here and in searchAllMatchQuery.
        // searchProductWithCidMatchQuery does not apply this exclusion.
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        // Every item counted in historyList is excluded by tradeItemId.
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    //allSearchQuery查询
    public static BoolQueryBuilder allSearchQuery(BoolQueryBuilder finalQuery, List<String> historyList, Integer source, String distinctWords) {
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);

        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);

        QueryBuilder excludeMarks = QueryBuilders.matchQuery("itemMarks", 1);

        QueryBuilder excludeSiteMarks = QueryBuilders.matchQuery("siteMarks", 3);

        // Excluded are status 2, history items, itemMarks 1 and siteMarks 3. The caller's existing
        // must and should clauses are kept, because the builder is changed in place and returned.
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(excludeMarks).mustNot(excludeSiteMarks);
        if(source != 88){
            finalQuery.mustNot(QueryBuilders.termQuery("source",88));
        }

        String oppositeString = "";
        // distinctWords must not be null. The split happens before any blank check.
        List<String> othersWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for(String word:othersWordsList){
            if(oppositeMap.containsKey(word)){
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)){
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title",oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }

        return finalQuery;
    }

    /**
     * These are the same four exclusions as in allSearchQuery, without the source 88 rule or the
     * opposite-word handling.
     */
    public static BoolQueryBuilder allQuery(BoolQueryBuilder finalQuery, List<String> historyList) {
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        QueryBuilder excludeMarks = QueryBuilders.matchQuery("itemMarks", 1);
        QueryBuilder excludeSiteMarks = QueryBuilders.matchQuery("siteMarks", 3);
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(excludeMarks).mustNot(excludeSiteMarks);
        return finalQuery;
    }


    //exactMatchQuery精准查询
    public static BoolQueryBuilder searchExactMatchQuery(TaichiContext taichiContext, Integer source, String distinctWords, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        // Every term of distinctWords must appear in origin_title.
        QueryBuilder distinctQuery = QueryBuilders.matchQuery("origin_title", distinctWords).operator(Operator.AND);
        // The exclusions are added to the new builder before the must clause. Clause order does
        // not change the bool result.
        finalQuery = allQuery(finalQuery, historyList);
        finalQuery.must(distinctQuery);
        //站点过滤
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
     * 向量召回
     * 一个获取向量召回的对外接口,通过传入向量和相关字段获取相关的向量
     * 最后的返回值是一个列表
     */
    public static List<Map<String, Object>> searchKNNMatchQuery(List<Float> queryVector,
                                                                String field, Integer k, Integer num_candidates, String[] fl) {
        // The list is filled as hits are read. If reading fails partway, the hits already added
        // are still returned.
        List<Map<String, Object>> finalResult = new ArrayList<>();
        try{
            HashMap<String, Object> knnMap = new HashMap<>();
            knnMap.put("query_vector",queryVector);
            knnMap.put("field",field);
            knnMap.put("num_candidates",num_candidates);
            knnMap.put("k",k);
            HashMap<String, Object> resMap = new HashMap<>();
            resMap.put("knn",knnMap);
            // _source limits the returned fields to fl. The score is added to each map under the
            // key "score", which overwrites any field of that name.
            resMap.put("_source",fl);
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(resMap);
            // On an HTTP or parse failure, knnSearch returns an empty object. "hits" is then null,
            // the cast chain throws below, and the catch turns this into an empty result.
            JSONObject result = knnSearch(jsonObject);
            JSONObject hitsResult = (JSONObject) result.get("hits");
            JSONArray hitResult = (JSONArray) hitsResult.get("hits");
            for (Object tmp: hitResult){
                JSONObject cur = (JSONObject)tmp;
                JSONObject source = (JSONObject) cur.get("_source");
                Map<String, Object> curMap = JSONObject.parseObject(source.toJSONString(), new TypeReference<Map<String, Object>>() {
                });
                // fastjson parses decimal numbers as BigDecimal by default, so the score is read
                // that way and then turned into a Double.
                BigDecimal bigDecimal = (BigDecimal) cur.get("_score");
                Double score = Double.parseDouble(bigDecimal.toString());
                curMap.put("score",score);
                finalResult.add(curMap);
            }
        } catch (Exception e){
            // The exception is logged without its stack trace. Callers get an empty or partial
            // list, never null.
            log.error("向量检索调用异常,返回Null");
        }
        return finalResult;
    }

    /**
     * knn调用
     */
    public static JSONObject knnSearch(JSONObject param) {
        // The index path is fixed to item_search and uses the _knn_search endpoint.
        return knnSearch("item_search/_knn_search", param);
    }

    public static JSONObject knnSearch(String shortUrl, JSONObject param) {
        JSONObject response;
        try {
            // Only the first configured host is used. If no host is configured, get(0) throws and
            // the method returns an empty JSONObject.
            String url = String.format("http://%s/%s", EsSearchClient.getEsHosts().get(0), shortUrl);
            String token = EsSearchClient.getEsBasicAuth();

            // The full request, including the query vector, is logged at info level.
            log.info("knnSearch url: {}, param: {}", url, param.toString());
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", token);
            header.put("Content-Type", "application/json");
            String result = HttpClientUtil.sendPost(url, header, param.toString());
            response = JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("knnSearch failed, ", e);
            // Any failure yields an empty JSONObject instead of null, so callers must check for
            // missing keys.
            response = new JSONObject();
        }
        return response;
    }


    //allsearch搜索功能
    public static BoolQueryBuilder searchAllMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String distinctWords, List<String> historyList) {
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", distinctWords).queryName("titleString").boost(15).operator(Operator.AND);
        // Slop 2 allows the phrase terms to be up to two position moves apart. Phrase matches
        // outweigh the plain AND title match: 20 against 15.
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctWords).queryName("titlePhrase").boost(20).slop(2);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", distinctWords).queryName("cidString").boost(5).operator(Operator.AND);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctWords).queryName("cidPhrase").boost(10).slop(2);
        // Tag matches carry the lowest weight, 1, so they mostly serve to let a document qualify
        // rather than to rank it.
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", distinctWords).operator(Operator.AND).boost(1);

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().
                mustNot(excludeQuery).
                mustNot(excludeHisQuery).
                mustNot(noUpdateQuery).
                should(matchTitleString).
                should(matchTitlePhrase).
                should(matchCidString).
                should(matchCidPhrase).
                should(matchTag);

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(15).operator(Operator.AND);
                        QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(20).slop(2);
                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(5).operator(Operator.AND);
                        QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(10).slop(2);
                        QueryBuilder newMatchTag = QueryBuilders.matchQuery("algo_tags", newDistinctWords).operator(Operator.AND).boost(1);
                        finalQuery.should(newMatchTitleString).should(newMatchTitlePhrase).should(newMatchCidString).should(newMatchCidPhrase).should(newMatchTag);

                        // The same key is skipped so a word is not replaced twice within one
                        // chain.
                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                continue;
                            }
                            if (distinctWords.contains(newKey)) {
                                List<String> newValue = synonymWordsMap.get(newKey);
                                for (String newWord : newValue) {
                                    // newDistinctWords is reassigned, so replacements pile up
                                    // across other keys and their synonyms. With keys a→x and
                                    // b→[y, z], the clauses cover the text with a→x, then a→x with
                                    // b→y, then that result with b→z.
                                    newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                    QueryBuilder addMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(15).operator(Operator.AND);
                                    QueryBuilder addMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(20).slop(2);
                                    QueryBuilder addMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(5).operator(Operator.AND);
                                    QueryBuilder addMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(10).slop(2);
                                    QueryBuilder addMatchTag = QueryBuilders.matchQuery("algo_tags", newDistinctWords).operator(Operator.AND).boost(1);
                                    finalQuery.should(addMatchTitleString).should(addMatchTitlePhrase).should(addMatchCidString).should(addMatchCidPhrase).should(addMatchTag);

                                }
                            }
                        }
                    }
                }
            }
        }

        // A filter clause may be added below. Once a bool query has filter or must clauses, its
        // should clauses become optional. Setting minimum_should_match to 1 keeps at least one
        // title, cid or tag clause required.
        finalQuery.minimumShouldMatch(1);
        //站点过滤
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
