/*
 * Recall operator that builds a tf-idf drop-match query from the word groups of the rewritten
 * query and runs it as a collapse search. From "QRMap" it reads the distinct, original distinct,
 * product, brand and other words plus a product-end flag. From "preResultMap" it reads the synonym
 * and lemma maps. Missing maps or keys fall back to empty collections. It stores an empty list
 * under output when the original distinct words, the product words or the other words are blank.
 * Otherwise the product words go to EsItemSearchTool both in query order and sorted, and the hits
 * are tagged with AcmTool code "122".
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchTfIdfDropMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchTfIdfDropMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Typed as Map<String, Object> because its values are read with unchecked casts to list
        // types below.
        Map<String, Object> resultMap =
                (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(),"source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList());
        // Not trimmed, but isBlank also treats whitespace-only text as missing.
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // query缺失
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> productWordsList = (List<String>)MapUtils.getObject(resultMap, "productWordsList", new ArrayList());
        String productWords = StringUtils.join(productWordsList, " ").trim();

        List<String> brandWordsList = (List<String>)MapUtils.getObject(resultMap, "brandWordsList", new ArrayList());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();

        List<String> othersWordsList = (List<String>)MapUtils.getObject(resultMap, "othersWordsList", new ArrayList());
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        // query改写： 同义词map
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // MapUtils.getObject returns the empty HashMap default when preResultMap is absent or
        // lacks the key.
        Map<String, List<String>> synonymWordsMap =  (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap());
        Map<String, String> oriToLemmaMap = (Map<String, String>) MapUtils.getObject(preResultMap, "oriToLemmaMap", new HashMap());

        List<String> productEndFlagList = (List<String>)MapUtils.getObject(resultMap, "productEndFlagList", new ArrayList());
        // A missing or empty productEndFlagList gives an empty flag.
        String flag = CollectionUtils.isEmpty(productEndFlagList) ? "" : productEndFlagList.get(0);

        if (StringUtils.isBlank(productWords) || StringUtils.isBlank(othersWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        } else {
            // Splitting on single spaces breaks list entries that contain spaces into separate
            // words, e.g. ["long", "red dress"] becomes [long, red, dress]. The list is backed by
            // the split array, so sorting it in place below is allowed.
            List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
            String productEnd = "";
            // Only the exact, case-sensitive string "True" sets productEnd, to the last word, e.g.
            // "dress" in the example above; otherwise productEnd stays empty.
            if (flag.equals("True")) {
                productEnd = newProductWordsList.get(CollectionUtils.size(newProductWordsList)-1);
            }
            // Captured before sorting to keep query order, "long red dress", while productWords
            // becomes the sorted "dress long red".
            String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
            Collections.sort(newProductWordsList);
            productWords = StringUtils.join(newProductWordsList, " ").trim();
            BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchTfIdfDropMatchQuery(
                    taichiContext, source,
                    synonymWordsMap,
                    oriToLemmaMap,
                    productWords,
                    oriProductWords,
                    distinctWords,
                    productEnd,
                    brandWords,
                    othersWords,
                    historyList);

            // The collapse request asks for a fixed 15 hits, regardless of rows, and also receives
            // distinctWords.
            SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(
                    taichiContext, productMatchQuery, 15, distinctWords);
            // collapseSearch is used to match the collapse request built above.
            List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);
            AcmTool.addAcmPmTag(finalResult, "122");
            taichiContext.putOperatorParam(output, finalResult);
            return;
        }
    }

}
