/*
 * Builds and runs an Elasticsearch website recall that also matches on product and brand words,
 * and stores the tagged hits under the configured output key. execute reads the "QRMap" word
 * lists, plus the synonym map and "lemmaToOriMap" from "preResultMap". It keeps the product words
 * in both original and sorted order, and stops with an empty list when the original distinct words
 * or the source ids are blank. It then removes each product and brand word, after mapping it
 * through "lemmaToOriMap", from the source query text. Finally it passes everything to
 * searchWebsiteProductQuery and TopNewBiz and searches with EsTool.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchWebSiteProductMatchPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchWebSiteProductMatchPolicy.class);


    public String output;


    public SearchWebSiteProductMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap =  (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source =  MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        List<String> brandWordsList =  (List<String>)MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        List<String> productWordsList =  (List<String>)MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        // When "preResultMap" is absent, MapUtils.getObject returns the empty defaults below, so
        // both maps are non-null.
        Map<String, Object> preResultMap = (Map<String, Object>)taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());

        List<String> distinctWordsList =  (List<String>)MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        // Arrays.asList wraps the split array, so the in-place sort below also reorders it;
        // oriProductWords is captured first to keep the query order. For example, "shoes red"
        // stays "shoes red" as oriProductWords and becomes "red shoes" as productWords. An empty
        // product string splits into one empty token.
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();
        List<String> oriDistinctWordsList =  (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // The same two blank checks as the plain website policy apply, but here they run only
        // after the product words are prepared.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(this.output);
            return;
        }
        List<String> sourceIdList = (List<String>) taichiContext.getOperatorParam("sourceIdList");
        String sourceId = StringUtils.join(sourceIdList, " ").trim();
        List<String> sourceQueryList = (List<String>) taichiContext.getOperatorParam("sourceQuery");
        String sourceQuery = StringUtils.join(sourceQueryList, " ").trim();
        if (StringUtils.isBlank(sourceId)) {
            taichiContext.putOperatorParamWithEmptyList(this.output);
            return;
        }
        // Each original-order product word is replaced by its "lemmaToOriMap" value when it has
        // one, trimmed, and then handed to getReplace with an empty replacement on sourceQuery.
        // Reassigning the loop variable changes only the word passed on, not the split array.
        for (String word:oriProductWords.split(" ")){
            if (queryMap.containsKey(word)){
                word =  queryMap.get(word);
                word =  word.trim();
            }
            sourceQuery = QueryReWriteTool.getReplace(sourceQuery, word, "");
        }
        // Brand words go through the same lookup and removal step, after the product words, on the
        // already reduced sourceQuery.
        for (String word:brandWords.split(" ")){
            if (queryMap.containsKey(word)){
                word =  queryMap.get(word);
                word =  word.trim();
            }
            sourceQuery = QueryReWriteTool.getReplace(sourceQuery, word, "");
        }
        // Both the sorted productWords and the original-order oriProductWords are passed, along
        // with the reduced sourceQuery.
        BoolQueryBuilder websiteQuery = EsItemSearchTool.searchWebsiteProductQuery(taichiContext, source, synonymWordsMap, brandWords,
                productWords, oriProductWords, sourceQuery, historyList, sourceIdList);
        // The size is rowsNum times rowsParam, as in the plain website policy; both must be
        // present to unbox.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, websiteQuery, rowsNum*rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "114");
        taichiContext.putOperatorParam(this.output, finalResult);
    }
}
