/*
 * Recall operator that passes the category ids from the query rewrite into a brand and product
 * match query. It reads the word lists and cidList from QRMap, the synonyms from preResultMap and
 * the history from the cache, builds the query with EsItemSearchTool, runs EsTool.search and
 * stores the tagged hits under the output key. It searches only when distinct words are present,
 * cidList is non-empty and at least one of brand or product words is non-blank; otherwise it
 * writes an empty-list result.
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

public class SearchProductWithCidMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchProductWithCidMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // vipRowsParam scales the request row count for the search size below, so it must be set
        // in the context.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");

        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        if(StringUtils.isBlank(distinctWords)){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        if(StringUtils.isBlank(distinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        List<String> othersWordsList = (List<String>) MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());
        // cidList defaults to an empty list, so a missing entry takes the empty-list exit below
        // instead of throwing on isEmpty.
        List<String> cidList = (List<String>) MapUtils.getObject(resultMap, "cidList", new ArrayList<String>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<String, List<String>>());

        if(cidList.isEmpty()) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // Brand words alone are enough. Then productWords is empty and the split below gives one
        // empty token, so both product strings stay empty.
        if(StringUtils.isBlank(brandWords) && StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // oriProductWords keeps the query order and productWords the sorted order; for example
        // "laptop bag" and "bag laptop".
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchProductWithCidMatchQuery(taichiContext, source, synonymWordsMap, brandWords, productWords, oriProductWords, othersWords, cidList, historyList);
        // The size is the request rows times vipRowsParam; for example, 12 rows and 2 give 24.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, taichiParam.getRows() * rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The hits are tagged with this policy's code before being stored.
        AcmTool.addAcmPmTag(finalResult, "118");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
