/*
 * Recalls items matching all of the query's rewritten distinct words. Earlier operators must have
 * put "QRMap", "synonymWordsMap", "cidSpecialList" and "rowsParam" into the context. The distinct
 * words are joined into one space-separated string, and an all-match bool query is built from them
 * with the source param, synonyms, special category list and history ids. The query asks for rows
 * × rowsParam hits, tagged "108". A blank word list publishes an empty list under the output key
 * instead of searching.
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

public class SearchAllMatchPolicy extends CommonOperatorSync {

    public String output;
    public SearchAllMatchPolicy(String output){this.output = output;}

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, List<String>> resultMap = (Map<String, List<String>>) taichiContext.getOperatorParam("QRMap");
        // A missing "source" param becomes -1 and is passed on unchanged to the query builder.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) taichiContext.getOperatorParam("synonymWordsMap");
        List<String> cidSpecialList = (List<String>) taichiContext.getOperatorParam("cidSpecialList");
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        // Joining with spaces before the blank test treats a missing list, an empty list and a
        // list of only blank strings alike. For example, ["", " "] joins to "  ", which is blank.
        if (StringUtils.isBlank(StringUtils.join(MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>()), " "))) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        List<String> distinctWordsList = MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");
        BoolQueryBuilder allMatchQuery = EsItemSearchTool.searchAllMatchQuery(taichiContext, source, synonymWordsMap, cidSpecialList, distinctWords, historyList);
        // Fetch size is request rows times rowsParam; e.g. 20 rows with rowsParam 3 asks for 60
        // hits.
        SearchRequest searchRequest = EsItemSearchTool.TopBiz(taichiContext, allMatchQuery, taichiParam.getRows() * rowsParam);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "108");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
