/*
 * Takes the documents already set on the request result, collects the distinct values of one key
 * and writes them to a cache record. The level decides whether the record is kept per user, per
 * scene or per context. The capacity and expiry are passed through to CacheTool. It reads the
 * result data, so it has to run after that data has been set.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CommonItemTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FilterWriteOperator extends CommonOperatorSync {

    /***
     * 指定数据进行存储
     */
    public String cacheKey = "tradeItemId";
    /**
     * 缓存失效时间
     */

    public int expires = 30 * 60;
    /**
     * 最大缓存容量
     */
    public int capacity = 1000;

    /**
     * 缓存级别：user、scene或context
     */
    public String level;

    public FilterWriteOperator(int expires, int capacity, String cacheKey, String level) {
        this.expires = expires;
        this.capacity = capacity;
        this.cacheKey = cacheKey;
        this.level = level;
    }


    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiResult taichiResult = taichiContext.getTaichiResult();
        List<Map<String, Object>> docs = taichiResult.getData();
        // A Set removes duplicate values, so the list order follows the set's iteration order, not
        // the document order.
        Set<String> valueSet = CommonItemTool.getValueSet(docs, cacheKey);
        ArrayList<String> valueList = new ArrayList<>(valueSet);

        // A null level throws NullPointerException here; any value other than the three names
        // writes nothing, and at most one branch matches.
        if (level.equals("user"))
            CacheTool.addSimpleUserLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);

        if (level.equals("scene"))
            CacheTool.addSimpleSceneLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);

        if (level.equals("context"))
            CacheTool.addSimpleContextLevelRecord(taichiContext, cacheKey, valueList, capacity, expires);
    }
}
