/*
 * Recall operator that takes the query-rewrite word lists from the context, builds a product-word
 * match query and runs a collapsed search, then stores the tagged hits under the output key. The
 * constructor fixes that key. execute reads QRMap, preResultMap and the item history from the
 * context, so earlier operators must have filled them. If the original distinct words or the
 * product words are blank, it stops early and writes an empty-list result instead of searching.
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

public class SearchProductBottomPolicy extends CommonOperatorSync {

    /**
     * Context key where execute publishes its result, both on the early exits and after a search.
     */
    public String output;

    public SearchProductBottomPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        // The history item ids go to the query builder together with the word lists.
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // A missing source parameter becomes -1.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        // MapUtils.getObject falls back to the given empty list when QRMap is null or lacks the
        // key, so the joins below give an empty string instead of failing.
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // The gate checks the original distinct words, while the rewritten distinctWords are what
        // go into the collapse request.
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
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<String, List<String>>());
        if(StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // Splitting the trimmed string gives a fixed-size list backed by the array, which
        // Collections.sort can still reorder. oriProductWords keeps the query order and
        // productWords gets the sorted order; for example "phone case" stays "phone case" in one
        // and becomes "case phone" in the other. Both go to the query builder.
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchProductBottomMatchQuery(taichiContext, source, synonymWordsMap, brandWords, productWords, oriProductWords, othersWords, historyList);
        // The size argument is fixed at 15 here and does not come from the rows values read above;
        // the request goes through collapseSearch, not plain search.
        SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(taichiContext, productMatchQuery, 15, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);
        // The hits are tagged with this policy's code before being stored, so later steps can tell
        // which recall produced them.
        AcmTool.addAcmPmTag(finalResult, "123");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
