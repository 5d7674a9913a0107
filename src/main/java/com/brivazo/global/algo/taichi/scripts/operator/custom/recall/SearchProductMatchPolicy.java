/*
 * Recall operator that needs both brand and product words from the query rewrite. It builds a
 * product match query with synonyms and a special category list, then runs a search sized by the
 * request rows times rowsParam. Unlike the other policies here, it reads QRMap directly as a map
 * of word lists and takes the synonym map and cidSpecialList straight from the context, not from
 * preResultMap. Blank distinct, product or brand words end the run with an empty-list result.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchProductMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchProductMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // QRMap is typed as a map of lists, so the getObject calls below need no casts, and a null
        // map still gives the empty-list defaults.
        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        List<String> distinctWordsList = MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        if(StringUtils.isBlank(distinctWords)){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        List<String> productWordsList = MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        List<String> othersWordsList = MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        // Read without a default, so a missing entry reaches the query builder as null.
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");
        if(StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // Brand words are required here, unlike in the contain-end and category policies, which
        // accept either brand or product words.
        if(StringUtils.isBlank(brandWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // Only the sorted form is kept; for example "phone case" becomes "case phone", and no copy
        // in the original order is passed on.
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchProductMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, brandWords, productWords, othersWords, historyList);
        // The size is the request row count times rowsParam; for example, 10 rows and rowsParam 4
        // give 40. rowsParam must be set for the unboxing to succeed.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, productMatchQuery, taichiParam.getRows() * rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The hits are tagged with this policy's code before being stored.
        AcmTool.addAcmPmTag(finalResult, "111");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
