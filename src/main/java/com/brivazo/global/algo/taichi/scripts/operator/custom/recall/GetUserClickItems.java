/*
 * Reads a user's recent click records and turns them into a map from item id to click time in
 * epoch seconds, stored in the context under outField. execute first requires a uid or a did, then
 * runs the query built by EsUpsTool.upsQuery for up to size records. Only clicks from the last
 * seven days are kept.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.EsUpsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;

/**
 * 获取用户的点击行为
 * 输出的结构中包含item的id列表和id的点击时间
 *
 */
public class GetUserClickItems extends CommonOperatorSync {
    public Integer size;

    public String outField;

    //参数:返回的doc数量
    public GetUserClickItems(Integer size,String outField){
        this.outField = outField;
        this.size = size;

    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean hasUid = taichiParam.hasUid();
        boolean hasDid = taichiParam.hasDid();
        // With neither id there is nobody to look up, so an empty map is published to keep later
        // operators that read outField working.
        if(!hasUid && !hasDid){
            taichiContext.putOperatorParamWithEmptyMap(outField);
            return;
        }

        List<String> eid = new ArrayList<>(Arrays.asList("10000001"));
        SearchRequest userClickQuery = EsUpsTool.upsQuery(taichiContext,eid,size);
        List<Map<String,Object>> clickedItemsInfo = EsTool.search(taichiContext,userClickQuery);
        // Seven days in seconds is 604800. With now at 1,700,000,000 s, the cutoff is
        // 1,699,395,200.
        Long startTime = System.currentTimeMillis()/1000 - 60*60*24*7;
        Map<String,Long> result = new HashMap<>();
        if(CollectionUtils.isNotEmpty(clickedItemsInfo)){
            for(Map mp: clickedItemsInfo){
                // ts is in milliseconds, so it is divided down to seconds before the comparison; a
                // missing ts becomes 0 and so always falls outside the window.
                Long time = MapUtils.getLong(mp, "ts", 0L) / 1000;
                if (time > startTime) {
                    String itemId =  MapUtils.getString(mp, "itemId");
                    // A repeated itemId keeps whichever record comes last in the search results.
                    result.put(itemId,time);
                }
            }
        }
        taichiContext.putOperatorParam(outField,result);
    }
}
