/*
 * Recall operator that runs a mixed product full-match search built from distinct words, words
 * without stop words, and product words in both original and sorted order. execute reads "QRMap",
 * "synonymWordsMap", "cidSpecialList" and "rowsParam" straight from the context, and exits with an
 * empty list when the distinct words are blank. It hands everything to
 * searchMixProductFullyMatchQuery, sizes the request as the requested rows times rowsParam, runs
 * it via EsTool.search and stores the hits tagged "124".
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchMixProductFullyMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchMixProductFullyMatchPolicy.class);

    public String output;

    public SearchMixProductFullyMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // QRMap is cast to a map of string lists, so MapUtils.getObject below returns typed lists
        // without per-entry casts.
        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // Synonyms are read directly from the context rather than from "preResultMap" as the other
        // policies do. No default is applied, so the builder receives whatever that entry holds,
        // including null.
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        // The distinct words are joined once just for the blank check and again below; an absent
        // entry defaults to an empty list and counts as blank.
        if (StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> distinctWordsList = MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        List<String> withoutStopWordsList = MapUtils.getObject(resultMap, "withoutStopWordsList", new ArrayList<>());
        String withoutStop = StringUtils.join(withoutStopWordsList, " ").trim();

        List<String> productWordsList = MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        String productWords = StringUtils.join(productWordsList, " ").trim();
        // The product string is split back into tokens so that one copy keeps query order and
        // another can be sorted. For example, "shoe bag" gives oriProductWords "shoe bag" and
        // productWords "bag shoe".
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
        // Arrays.asList returns a fixed-size list backed by the array, which Collections.sort can
        // reorder in place. oriProductWords was joined before this step, so it keeps the original
        // order.
        Collections.sort(newProductWordsList);
        productWords = StringUtils.join(newProductWordsList, " ").trim();
        BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchMixProductFullyMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, distinctWords, withoutStop, productWords, oriProductWords, historyList);
        // The page size is the requested rows times rowsParam; for example, 20 rows and rowsParam
        // 3 request 60. rowsParam has to be set in the context, because a null value cannot be
        // unboxed for the multiplication.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, fullyMatchQuery, taichiParam.getRows() * rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "124");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
