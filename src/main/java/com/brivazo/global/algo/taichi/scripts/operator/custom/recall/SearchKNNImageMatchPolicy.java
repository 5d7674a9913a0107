/*
 * Recall operator that finds items whose image embeddings lie near the query embedding and then
 * re-checks those candidates with a text query. execute first exits with an empty list for any
 * positive source, or when product words are blank or are not fewer than the distinct words.
 * Otherwise it takes the vector in "queryEmb", queries the "clip_imageFeatures" field, and drops
 * history items and hits scoring under 0.8. It passes the surviving ids to
 * searchKnnFinalMatchQuery together with the words, runs the request through EsTool.search and
 * stores the hits tagged "124_1".
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchKNNImageMatchPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchKNNImageMatchPolicy.class);

    public String output;

    public SearchKNNImageMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // Any positive source skips this recall, while the default of -1 and zero let it run.
        if (source > 0) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        String productWords = StringUtils.join(productWordsList, " ").trim();
        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<>());
        // Brand words are appended to the product words, so the blank check below passes if either
        // list has content. For example, ["bag"] and ["acme"] give "bag acme".
        productWords = (productWords + " " + brandWords).trim();
        String distinctWords = StringUtils.join(distinctWordsList, " ").trim();
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
        // The size test uses the raw list sizes, not the merged string. With 2 product words and 3
        // distinct words the search runs, while 3 product words and 3 distinct words return an
        // empty list.
        if (StringUtils.isBlank(productWords) || productWordsList.size() >= distinctWordsList.size()) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // knn-图向量
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");
        String[] flFields = {"tradeItemId"};
        List<Map<String, Object>> imageRes = EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_imageFeatures", 30, 30, flFields);
        // A hit survives only if its tradeItemId, compared as a string, is not in the history and
        // its "score" is at least 0.8. For example, 0.79 is dropped and 0.8 is kept.
        imageRes = imageRes.stream().filter(e -> !historyList.contains(String.valueOf(e.get("tradeItemId"))) && ((Double) e.get("score")) >= 0.8).collect(Collectors.toList());
        // The ids come from BizDataFormatTool.getDuplicateTradeItemsId over the filtered hits and
        // are copied into a new list before being used in the final query.
        List<String> resIds = new ArrayList<>(BizDataFormatTool.getDuplicateTradeItemsId(imageRes));
        BoolQueryBuilder validIdMatchQuery = EsItemSearchTool.searchKnnFinalMatchQuery(taichiContext, source, synonymWordsMap, productWords, historyList, resIds, distinctWords);
        // The page size equals the number of candidate ids, so this second search is sized to the
        // KNN survivors rather than to a fixed count.
        SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, validIdMatchQuery, resIds.size(), productWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "124_1");
        taichiContext.putOperatorParam(output, finalResult);
    }

}
