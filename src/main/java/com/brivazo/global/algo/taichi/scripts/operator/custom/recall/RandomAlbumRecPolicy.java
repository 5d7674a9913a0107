/*
 * Recalls albums with a random album search that receives the user's cached history ids, then
 * writes the returned ids back into the user-level cache and publishes the tagged hits. History is
 * read before the query is built, and the new ids are stored only after the search, so each call's
 * own results are written once, after its query has been sent.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsAlbumSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;

public class RandomAlbumRecPolicy extends CommonOperatorSync {

    /**
     * Context key under which execute stores its result list; set once by the constructor.
     */
    public String output;

    public RandomAlbumRecPolicy(String output){
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        //get user history ids
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        SearchRequest searchRequest = EsAlbumSearchTool.RandomQuery(taichiContext, historyRecData);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        List<String> resultIds = new ArrayList<>();
        // Collects the "id" field of every hit in search order, so the cached list lines up
        // one-to-one with the published results.
        for(Map<String, Object> map : finalResult){
            String id = MapUtils.getString(map, "id", "");
            resultIds.add(id);
        }
        // Records the ids under the "album" name with the arguments 10 and 60*60*24, the latter
        // evaluating to 86400.
        CacheTool.addSimpleUserLevelRecord(taichiContext, "album", resultIds, 10, 60*60*24);

        // Tags the same hit maps whose ids were just cached, and that tagged list is what gets
        // published.
        AcmTool.addAcmPmTag(finalResult, "130");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
