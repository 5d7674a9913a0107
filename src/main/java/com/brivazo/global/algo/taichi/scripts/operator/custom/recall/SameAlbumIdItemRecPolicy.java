/*
 * Recommends items linked to a single album. The album id comes from the request params. Album
 * documents are looked up by that id, and the first non-empty "relatedSiteIds" list among them
 * drives an item search. That search also receives the user's cached history ids and the requested
 * row count. The item hits get the "131" tag and a price tag before being stored under the output
 * key.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsAlbumSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;

public class SameAlbumIdItemRecPolicy extends CommonOperatorSync {
    String output;

    public SameAlbumIdItemRecPolicy(String output){
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyData = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A missing "album" param falls back to 0, so the check below treats an absent id and an
        // explicit 0 alike, and both throw.
        Long albumId = MapUtils.getLong(taichiParam.getParams(), "album", 0L);
        if(albumId == 0L){
            throw new IllegalArgumentException("albumId is empty");
        }
        SearchRequest searchRequest = EsAlbumSearchTool.albumIdsQuery(albumId);
        List<Map<String, Object>> albumInfo = EsTool.search(taichiContext, searchRequest);
        List<Integer> sourceIds = new ArrayList<>();
        // Keeps the first hit whose "relatedSiteIds" is non-empty and stops. If no hit has one, or
        // there are no hits, sourceIds ends up empty and the item query still runs with no ids.
        for(Map<String, Object> map : albumInfo){
            sourceIds = (List<Integer>) MapUtils.getObject(map, "relatedSiteIds", new ArrayList());
            if(sourceIds.size()>0){
                break;
            }
        }

        // The row count comes from the request rather than a context param.
        searchRequest = EsItemSearchTool.SourceItemQuery(taichiContext, sourceIds, historyData, taichiParam.getRows());
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        AcmTool.addAcmPmTag(finalResult, "131");
        // Price tagging runs after the acm tag, on the same list that is published.
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(output, finalResult);
    }
}
