/*
 * Recall operator that returns raw nearest-neighbour hits on the "clip_titleFeatures" field for
 * the query embedding. A positive source yields an empty list. Otherwise the hits, minus any in
 * the user's history, are tagged "130_2" and written under the output key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchKNNTitleVectorPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchKNNTitleVectorPolicy.class);

    public String output;

    public SearchKNNTitleVectorPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // Any source above zero writes an empty list and skips the vector search.
        if (source > 0) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // knn-标题向量
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");
        String[] flFields = {"tradeItemId"};
        // Only "tradeItemId" is requested, which is the field the history filter compares.
        List<Map<String, Object>> titleRes = EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_titleFeatures", 30, 30, flFields);
        // No score cut-off is applied here, unlike the 0.9 threshold in SearchKNNTitleMatchPolicy,
        // so only history items are removed.
        titleRes = titleRes.stream().filter(e -> !historyList.contains(String.valueOf(e.get("tradeItemId")))).collect(Collectors.toList());
        // The hits go out as returned by the KNN call, without a follow-up text search.
        AcmTool.addAcmPmTag(titleRes, "130_2");
        taichiContext.putOperatorParam(output, titleRes);
    }

}
