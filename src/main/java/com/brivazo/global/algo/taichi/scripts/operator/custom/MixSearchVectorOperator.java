/*
 * Merges the image-match and title-match vector recall lists, ranks them against the query
 * embedding, and stores the reranked list under the configured output key. The two lists are read
 * from the context and deduplicated by tradeItemId, with image results taking precedence. The
 * merged list is then handed to EsItemSearchTool.EmbSortV6, which returns three tiers. Each tier
 * goes through sameImageDelete and then ScatterSource on its own, and the tiers are joined top,
 * middle, last, so the tier boundaries survive in the final order.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixSearchVectorOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixSearchVectorOperator.class);
    /**
     * Context key under which execute stores the merged list; it is set once by the constructor.
     */
    public String output;

    public MixSearchVectorOperator(String output) {
        this.output = output;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> knnImageRecallRes = taichiContext.getOperatorParam("knnImageMatchData");
        List<Map<String, Object>> knnTitleRecallRes = taichiContext.getOperatorParam("knnTitleMatchData");
        List<Float> queryEmb  = taichiContext.getOperatorParam("queryEmb");
        Map<String,Object> resultMap = taichiContext.getOperatorParam("QRMap");
        List<Map<String, Object>> results =  new ArrayList<>();
        // Holds the ids already emitted. It starts empty, so the image list is kept whole, and the
        // image ids then screen the title list.
        Set<String> newResIds = new HashSet<>();
        if (CollectionUtils.isNotEmpty(knnImageRecallRes)){
            knnImageRecallRes = knnImageRecallRes.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnImageRecallRes));
            results.addAll(knnImageRecallRes);
        }
        if (CollectionUtils.isNotEmpty(knnTitleRecallRes)){
            // A title hit whose tradeItemId already appeared among the image hits is dropped, so
            // the image copy wins.
            knnTitleRecallRes = knnTitleRecallRes.stream().filter(e->!newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnTitleRecallRes));
            results.addAll(knnTitleRecallRes);
        }
        List<Map<String, Object>> result_top = new ArrayList<>();
        List<Map<String, Object>> result_middle = new ArrayList<>();
        List<Map<String, Object>> result_last = new ArrayList<>();

        List<Double> meanImageEmb = new ArrayList<>();
        // Only indexes 0, 1 and 2 of the returned list are read, so EmbSortV6 must return at least
        // three tiers.
        ArrayList<List<Map<String, Object>>> ret_result = EsItemSearchTool.EmbSortV6(results,queryEmb,meanImageEmb);//排序函数
        result_top.addAll(ret_result.get(0));
        result_middle.addAll(ret_result.get(1));
        result_last.addAll(ret_result.get(2));

        // Deduplication and scattering run within each tier, so this step never moves an item from
        // one tier to another.
        result_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_top));
        result_middle =  EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_middle));
        result_last = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_last));

        List<Map<String, Object>> finalResults = new ArrayList<>();
        finalResults.addAll(result_top);
        finalResults.addAll(result_middle);
        finalResults.addAll(result_last);

        //移除不需要返回的字段
        for (Map<String,Object> item:finalResults){
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
        }

        // The list is stored after the field removal, so downstream operators see items without
        // the two clip feature fields.
        taichiContext.putOperatorParam(output, finalResults);
    }



}
