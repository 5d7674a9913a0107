/*
 * Recall operator that runs an all-match query built from the suggestion words in the rewritten
 * query and stores the hits under output. It reads "QRMap", "synonymWordsMap", "cidSpecialList"
 * and "rowsParam" from the context, so an earlier operator must have put them there. When
 * "suggestList" is missing, empty or only whitespace, output gets an empty list and no search
 * runs. Otherwise the words are joined with spaces and passed to EsItemSearchTool with the user's
 * history ids.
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

public class SearchSuggestMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchSuggestMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);

        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, List<String>> resultMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(),"source", -1);

        // query改写： 同义词map
        Map<String, List<String>> synonymWordsMap =  (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList =  (List<String>) taichiContext.getOperatorParam("cidSpecialList");

        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        // The raw Iterable cast lets StringUtils.join accept the untyped default list; e.g. ["", "
        // "] joins to "  ", which counts as blank.
        if (StringUtils.isBlank(StringUtils.join((Iterable) MapUtils.getObject(resultMap, "suggestList", new ArrayList()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        if (StringUtils.isBlank(StringUtils.join((Iterable) MapUtils.getObject(resultMap, "suggestList", new ArrayList()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        } else {
            List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "suggestList", new ArrayList());
            // Unlike the soft-match policy, the joined words are not trimmed before they go into
            // the query.
            String distinctWords = StringUtils.join(distinctWordsList, " ");
            BoolQueryBuilder allMatchQuery = EsItemSearchTool.searchAllMatchQuery(
                    taichiContext, source,
                    synonymWordsMap,
                    cidSpecialList,
                    distinctWords,
                    historyList);

            SearchRequest searchRequest = EsItemSearchTool.TopBiz(
                    taichiContext, allMatchQuery, taichiParam.getRows()*rowsParam);

            List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
            AcmTool.addAcmPmTag(finalResult, "123");
            taichiContext.putOperatorParam(output, finalResult);
            return;
        }
    }
}
