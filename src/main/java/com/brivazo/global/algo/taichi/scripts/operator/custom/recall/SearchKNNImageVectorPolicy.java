/*
 * Recall operator that returns raw nearest-neighbour hits on the "clip_imageFeatures" field for
 * the query embedding, with no text re-check. A positive source writes an empty list. Otherwise
 * the hits, minus history items, are tagged "130_1" and stored under the output key.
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

public class SearchKNNImageVectorPolicy extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchKNNImageVectorPolicy.class);

    public String output;

    public SearchKNNImageVectorPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // Only a source above zero skips the search, and the default of -1 lets it run.
        if (source > 0) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // knn-图向量
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");
        String[] flFields = {"tradeItemId"};
        // Only "tradeItemId" is requested per hit, and the filter on the next line reads that
        // field back.
        List<Map<String, Object>> imageRes = EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_imageFeatures", 30, 30, flFields);
        // Only history items are removed here; unlike SearchKNNImageMatchPolicy there is no score
        // threshold, so every remaining KNN hit is kept.
        imageRes = imageRes.stream().filter(e -> !historyList.contains(String.valueOf(e.get("tradeItemId")))).collect(Collectors.toList());
        // The KNN hit maps are tagged and stored directly, without a second search through EsTool.
        AcmTool.addAcmPmTag(imageRes, "130_1");
        taichiContext.putOperatorParam(output, imageRes);
    }

}
