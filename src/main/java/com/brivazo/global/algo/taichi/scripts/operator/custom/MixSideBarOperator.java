/*
 * Concatenates three sidebar recall lists in the fixed order tags, keyword, random, and stores the
 * result under the output key. Any entry whose "id" was already contributed by an earlier list is
 * dropped. The shared newResIds set carries ids forward from one list to the next, so the earlier
 * source keeps a duplicate.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixSideBarOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixSideBarOperator.class);
    public String output;

    public MixSideBarOperator(String output) {
        this.output = output;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<Map<String, Object>> keyWordRecallRes = taichiContext.getOperatorParam("keyWordRecall");
        List<Map<String, Object>> randomRecallRes = taichiContext.getOperatorParam("randomRecall");
        List<Map<String, Object>> tagsRecallRes = taichiContext.getOperatorParam("tagsRecall");
        // Holds the ids that getDuplicateRankId returns for the lists already added. Each filter
        // checks an entry's "id" value against this set.
        Set<String> newResIds = new HashSet<>();
        List<Map<String, Object>> finalResults = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(tagsRecallRes)) {
            // This filter runs against the still-empty set, so the tags list passes through
            // unfiltered.
            tagsRecallRes = tagsRecallRes.stream().filter(e -> !newResIds.contains(e.get("id"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateRankId(tagsRecallRes));
            finalResults.addAll(tagsRecallRes);
        }
        if (CollectionUtils.isNotEmpty(keyWordRecallRes)) {
            // Keyword entries whose id already appeared in the tags list are removed before the
            // rest are appended.
            keyWordRecallRes = keyWordRecallRes.stream().filter(e -> !newResIds.contains(e.get("id"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateRankId(keyWordRecallRes));
            finalResults.addAll(keyWordRecallRes);
        }

        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = randomRecallRes.stream().filter(e -> !newResIds.contains(e.get("id"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateRankId(randomRecallRes));
            finalResults.addAll(randomRecallRes);
        }

        // A null or empty source contributes nothing, and if all three are empty the stored value
        // is an empty list.
        taichiContext.putOperatorParam(output, finalResults);
    }

}
