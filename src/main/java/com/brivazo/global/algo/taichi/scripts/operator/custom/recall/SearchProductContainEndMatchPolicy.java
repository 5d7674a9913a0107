/*
 * Recall operator that builds an end-contain match query from the query-rewrite brand, product and
 * other words and runs a plain search sized by rowsNum times vipRowsParam. Data flows from the
 * QRMap and preResultMap context entries through EsItemSearchTool into EsTool.search, and the
 * tagged hits are stored under the output key. It searches only when the original distinct words
 * are present and at least one of brand or product words is non-blank; otherwise it writes an
 * empty-list result.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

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

public class SearchProductContainEndMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchProductContainEndMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // vipRowsParam and rowsNum are unboxed in the size product below, so both must be set in
        // the context whenever a search runs. For example, rowsNum 20 and vipRowsParam 3 ask for
        // 60 hits.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        if(StringUtils.isBlank(oriDistinctWords)){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        List<String> othersWordsList = (List<String>) MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // A missing preResultMap or a missing synonym entry gives an empty map, so the builder
        // always gets a map.
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<String, List<String>>());

        // Brand words alone are enough to search here, unlike the bottom policy, which needs
        // product words.
        if(StringUtils.isBlank(brandWords) && StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // With only brand words, productWords is empty and the split gives one empty token, so
        // both product strings stay empty. Otherwise oriProductWords keeps the query order and
        // productWords gets the sorted form, for example "usb cable" and "cable usb".
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchEndContainMatchQuery(taichiContext, source, synonymWordsMap, brandWords, productWords, oriProductWords, othersWords, historyList);
        // distinctWords goes in untrimmed here, exactly as it was joined from QRMap.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, rowsNum * rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The hits carry this policy's tag before they are published under the output key.
        AcmTool.addAcmPmTag(finalResult, "125");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
