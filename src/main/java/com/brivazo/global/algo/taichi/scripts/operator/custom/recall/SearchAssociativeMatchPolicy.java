/*
 * Recalls items with the same all-match query builder as the distinct-word recall, but the search
 * text is the query's associative words. Whether to search at all is decided by the
 * "distinctWordsList" entry of "QRMap". The text itself comes from "associativeWordsList", joined
 * with spaces. Synonyms, the special category list, the source param and history ids feed the
 * query, which fetches rows × rowsParam hits tagged "109". A blank distinct-word list publishes an
 * empty list under the output key and skips the search.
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

public class SearchAssociativeMatchPolicy extends CommonOperatorSync {
    public String output;

    public SearchAssociativeMatchPolicy(String output){ this.output = output; }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        // A missing "source" param becomes -1 and is handed on to the query builder as is.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);

        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");

        if(StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        if (StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // A missing associative list defaults to empty, and the query is still built and run with
        // that text.
        List<String> associativeWordsList = MapUtils.getObject(resultMap, "associativeWordsList", new ArrayList<>());
        String associativeWords = StringUtils.join(associativeWordsList, " ");

        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");

        // Reuses searchAllMatchQuery, so this recall differs from the distinct-word one only in
        // its input words and its tag.
        BoolQueryBuilder associativeMatchQuery = EsItemSearchTool.searchAllMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, associativeWords, historyList);
        // Fetch size is request rows times rowsParam; e.g. 10 rows with rowsParam 2 asks for 20
        // hits.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, associativeMatchQuery, taichiParam.getRows() * rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "109");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
