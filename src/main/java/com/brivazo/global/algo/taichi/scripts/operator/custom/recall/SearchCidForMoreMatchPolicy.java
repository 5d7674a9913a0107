/*
 * Recalls items scoped to the query's detected categories. After a blank-word guard on
 * "distinctWordsList", it reads the brand words, other words and "cidList" from "QRMap". Brand and
 * other words are joined into one search text. A category-scoped match query is built from that
 * text with the category list, synonyms, special category list, source param and history ids. With
 * no categories it publishes an empty list and skips the search. Otherwise it fetches rows ×
 * rowsParam hits tagged "119".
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

public class SearchCidForMoreMatchPolicy extends CommonOperatorSync {
    public String output;
    public SearchCidForMoreMatchPolicy(String output){
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        // A missing "source" param becomes -1 and flows straight into the query builder.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        // A blank distinct-word list, whether missing, empty or only blanks, publishes an empty
        // list under the output key and returns before anything else is read.
        if (StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        if(StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        List<String> othersWordsList = MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<>());
        List<String> cidList = MapUtils.getObject(resultMap, "cidList", new ArrayList<>());
        // Each word group is joined and trimmed on its own; e.g. brand ["nike"] and others ["red",
        // "shoes"] give "nike" and "red shoes".
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");

        // The category list is required: without it no category-scoped query is built, and an
        // empty list is published instead.
        if(cidList.isEmpty()){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // Always inserts one space between the groups, e.g. "nike" + " " + "red shoes" gives "nike
        // red shoes". If the brand group is empty, the combined text begins with a space and is
        // passed on untrimmed.
        String allWords = brandWords + " " +othersWords;
        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchCidForMoreMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, allWords, cidList, historyList);
        // Fetch size is request rows times rowsParam, as in the other word-match recalls.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, productMatchQuery, taichiParam.getRows() * rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "119");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
