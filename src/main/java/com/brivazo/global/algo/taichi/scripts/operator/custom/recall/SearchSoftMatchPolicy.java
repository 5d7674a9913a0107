/*
 * Recall operator that searches items by the product words of the rewritten query, using a
 * soft-match Elasticsearch query, and stores the hits under the configured output key. It depends
 * on context parameters that earlier operators set: "QRMap" holds the word lists and "rowsParam"
 * is a size multiplier, while "synonymWordsMap" and "cidSpecialList" go straight to
 * EsItemSearchTool. When the product words are blank it stores an empty list under output and
 * sends no search.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchSoftMatchPolicy extends CommonOperatorSync {

    /**
     * Context key that receives this operator's result list, or an empty list when no search is
     * made.
     */
    public String output;

    public SearchSoftMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);

        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, List<String>> resultMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        // MapUtils.getInteger falls back to -1 when the request has no usable "source" parameter.
        Integer source = MapUtils.getInteger(taichiParam.getParams(),"source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        List<String> productWordsList = (List<String>)MapUtils.getObject(resultMap, "productWordsList", new ArrayList());
        // A null QRMap or a missing key yields an empty list, so productWords becomes "" and the
        // blank check below returns early; for ["red", "dress"] the string is "red dress".
        String productWords = StringUtils.join(productWordsList, " ").trim();

        // query改写： 同义词map
        Map<String, List<String>> synonymWordsMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList =  (List<String>) taichiContext.getOperatorParam("cidSpecialList");

        // query缺失
        if (StringUtils.isBlank(productWords)){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        if (StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        } else {
            BoolQueryBuilder softMatchQuery = EsItemSearchTool.searchSoftMatchQuery(
                    taichiContext, source,
                    synonymWordsMap,
                    cidSpecialList,
                    productWords,
                    historyList);

            // Page size is rows times rowsParam, e.g. 20 rows and rowsParam 3 ask for 60 hits;
            // rowsParam is unboxed here, so it must be present in the context.
            SearchRequest searchRequest = EsItemSearchTool.TopBiz(
                    taichiContext, softMatchQuery, taichiParam.getRows()*rowsParam);
            List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
            AcmTool.addAcmPmTag(finalResult, "110");
            taichiContext.putOperatorParam(output, finalResult);
            return;
        }
    }
}
