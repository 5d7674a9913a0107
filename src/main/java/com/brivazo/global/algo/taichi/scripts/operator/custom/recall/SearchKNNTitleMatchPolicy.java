/*
 * Recall operator that finds items whose title embeddings lie near the query embedding and then
 * confirms them with a text query. execute returns an empty list for a positive source, for blank
 * product-plus-brand words, or when the product words are not fewer than the distinct words.
 * Otherwise it queries "clip_titleFeatures" with the vector in "queryEmb", keeps non-history hits
 * scoring at least 0.9, and feeds their ids into searchKnnFinalMatchQuery. It runs that request
 * through EsTool.search and stores the hits tagged "124_2" under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchKNNTitleMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchKNNTitleMatchPolicy.class);

    public String output;

    public SearchKNNTitleMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // A positive source skips the recall, while a missing source becomes -1 and lets it
        // proceed.
        if (source > 0) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        String productWords = StringUtils.join(productWordsList, " ").trim();
        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        // Brand words join the product words before the blank check, so a query with only brand
        // words still passes it.
        productWords = (productWords + " " + brandWords).trim();
        String distinctWords = StringUtils.join(distinctWordsList, " ").trim();
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
        // The size test compares list lengths. For example, 1 product word against 2 distinct
        // words continues, while 2 against 2 stops with an empty list.
        if (StringUtils.isBlank(productWords) || productWordsList.size() >= distinctWordsList.size()) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // knn-标题向量
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");
        String[] flFields = {"tradeItemId"};
        List<Map<String, Object>> titleRes = EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_titleFeatures", 30, 30, flFields);
        // The title threshold is 0.9, stricter than the 0.8 in SearchKNNImageMatchPolicy. A hit
        // scoring 0.85 is dropped here, and history ids are compared as strings.
        titleRes = titleRes.stream().filter(e -> !historyList.contains(String.valueOf(e.get("tradeItemId"))) && ((Double) e.get("score")) >= 0.9).collect(Collectors.toList());
        // Candidate ids are taken from the filtered hits by
        // BizDataFormatTool.getDuplicateTradeItemsId and copied into a mutable list.
        List<String> resIds = new ArrayList<>(BizDataFormatTool.getDuplicateTradeItemsId(titleRes));
        BoolQueryBuilder validIdMatchQuery = EsItemSearchTool.searchKnnFinalMatchQuery(taichiContext, source, synonymWordsMap, productWords, historyList, resIds, distinctWords);
        // The request size is the candidate count, so at most as many rows are asked for as there
        // were surviving title matches.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, validIdMatchQuery, resIds.size(), productWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "124_2");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
