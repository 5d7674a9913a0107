/*
 * Builds a map from item id to the latest save time in epoch seconds over the last 30 days,
 * merging two record sources, and stores it under outField. Records from EsUpsTool.userSaveQuery
 * are read only when a uid exists. Records from upsQuery with the fixed id list are read whenever
 * a uid or did exists. The first source is loaded into the map before the second is merged in, so
 * the merge rule below settles items that appear in both.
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
 * 获取用户的收藏行为
 * 输出的结构中包含item的id列表和id的收藏时间
 *
 */
public class GetUserSaveItems extends CommonOperatorSync {

    public Integer size;

    public String outField;

    //依次为:1.返回的doc数量，2.输出参数名
    public GetUserSaveItems(Integer size,String outField){
        this.outField = outField;
        this.size = size;

    }



    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean hasUid = taichiParam.hasUid();
        boolean hasDid = taichiParam.hasDid();
        if(!hasUid && !hasDid){
            taichiContext.putOperatorParamWithEmptyMap(outField);
            return;
        }

        // Starts empty so that a did-only request still reaches the merge, with just the second
        // source.
        List<Map<String,Object>> savedItemsInfo = new ArrayList<>();
        if(hasUid){
            SearchRequest userSaveQuery = EsUpsTool.userSaveQuery(taichiContext,size);
            savedItemsInfo = EsTool.search(taichiContext,userSaveQuery);
        }
        List<String> eid = new ArrayList<>(Arrays.asList("10000004"));
        SearchRequest userInsideSaveQuery = EsUpsTool.upsQuery(taichiContext,eid,size);
        List<Map<String,Object>> insideSavedItemsInfo = EsTool.search(taichiContext,userInsideSaveQuery);

        // The output is also an empty map when records exist but every one falls outside the
        // window.
        if(CollectionUtils.isEmpty(savedItemsInfo) && CollectionUtils.isEmpty(insideSavedItemsInfo)){
            taichiContext.putOperatorParamWithEmptyMap(outField);
            return;
        }

        // Thirty days is 2,592,000 seconds; the product still fits in an int.
        Long startTime = System.currentTimeMillis()/1000 - 60*60*24*30;
        Map<String,Long> allSaveInfo = new HashMap<>();
        if(CollectionUtils.isNotEmpty(savedItemsInfo)){
            for(Map mp: savedItemsInfo){
                // created is compared without division, so it is treated as seconds already,
                // unlike ts below.
                Long time = MapUtils.getLong(mp, "created", 0L);
                if (time > startTime) {
                    String itemId =  MapUtils.getString(mp, "weshopItemId");
                    allSaveInfo.put(itemId,time);
                }
            }
        }

        if(CollectionUtils.isNotEmpty(insideSavedItemsInfo)){
            for(Map mp: insideSavedItemsInfo){
                Long time = MapUtils.getLong(mp, "ts", 0L) / 1000;
                if (time > startTime) {
                    String itemId =  MapUtils.getString(mp, "itemId");
                    // Keeps the larger time. An item saved at 1,000 in the first source and 1,200
                    // here ends at 1,200, while 900 here leaves it at 1,000.
                    if(MapUtils.getLong(allSaveInfo,itemId,0L) < time){
                        allSaveInfo.put(itemId,time);
                    }
                }
            }
        }


        taichiContext.putOperatorParam(outField,allSaveInfo);
    }
}
