/*
 * Reads previously filtered values for the configured cache level and key through CacheTool, then
 * hands them to CacheTool to store as history item ids in the context.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;

import java.util.List;

public class FilterReadOperator extends CommonOperatorSync {
    public String level;
    /**
     * The constructor always overwrites this default with its argument, even when that argument is
     * null.
     */
    public String cacheKey = "tradeItemId";

    public FilterReadOperator(String cacheKey,String level) {
        this.cacheKey = cacheKey;
        this.level = level;
    }



    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> cacheData =  CacheTool.getBackendFilteredRecord(taichiContext,level, cacheKey);
        CacheTool.putHistoryItemId(taichiContext, cacheData);
    }
}
