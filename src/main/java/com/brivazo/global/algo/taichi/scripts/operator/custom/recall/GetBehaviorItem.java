/*
 * Recall operator that merges two histories of a logged-in user into one list of maps with itemId,
 * ts and type keys. One history comes from EsUpsTool.userSaveQuery, read through its created
 * field; the other comes from EsUpsTool.upsQuery for two event ids, read through a ts field
 * divided by 1000. A two-pointer loop walks both lists for at most size steps. At each step it
 * takes the entry with the later time, with ties going to the saved list. Any entries left in
 * either list are then appended. Users without a uid get an empty list.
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

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;

/**
 * The Class GetBehaviorItem.
 */
public class GetBehaviorItem extends CommonOperatorSync {

    /**
     * The output.
     */
    public String output;

    /**
     * The size.
     */
    public Integer size;

    /**
     * Instantiates a new gets the behavior item.
     *
     * @param size the size
     * @param output the output
     */
    public GetBehaviorItem(Integer size, String output) {
        this.output = output;
        // size caps both searches and the number of steps in the merge loop.
        this.size = size;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws  Exception
    {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        boolean hasUid = taichiParam.hasUid();

        // Without a uid there is no user history to query, so an empty list is stored and no
        // search runs.
        if (!hasUid) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        SearchRequest userSaveQuery = EsUpsTool.userSaveQuery(taichiContext, size);
        List<Map<String,Object>> savedItemsInfo = EsTool.search(taichiContext, userSaveQuery);

        // Saved items come from the first search; this list of event ids selects the events read
        // by the second. In the merge, entries with eid "10000004" are typed save and all others
        // click.
        List<String> eids = new ArrayList<>(Arrays.asList("10000004","10000001"));

        SearchRequest userBehaviorQuery =EsUpsTool.upsQuery(taichiContext, eids,size);
        List<Map<String, Object>> behaviorItemsInfo = EsTool.search(taichiContext, userBehaviorQuery);

        List<Map<String, Object>> itemIdInfo = new ArrayList<>();

        // i, j分别表示收藏列表和行为列表的指针
        int i = 0;
        // i indexes the saved list, j the behavior list, and totlaSize counts merge steps.
        int j = 0;
        int totlaSize = 0;
        // The loop stops when either list is used up or size steps have run. A step counts even
        // when its entry is skipped for having a blank item id.
        while (i < savedItemsInfo.size() && j < behaviorItemsInfo.size() && totlaSize < size)
        {
            Map<String, Object> map = savedItemsInfo.get(i);
            Map<String, Object> behaviorMap = behaviorItemsInfo.get(j);
            Map<String, Object> result = new HashMap<>();
            // The behavior ts is divided by 1000 before being compared with created. For example,
            // created 500 against ts 600000 compares 500 with 600, so the behavior entry is taken
            // first. On equal values the saved entry wins.
            if  (MapUtils.getLong(map, "created", 0L) >= MapUtils.getLong(behaviorMap, "ts", 0L)/1000)
            {
                // Entries whose id field is blank are skipped, but the pointer still advances
                // below so the loop cannot stall.
                String itemId = MapUtils.getString(map, "weshopItemId", "");
                Long ts = MapUtils.getLong(map, "created", 0L);
                if (StringUtils.isNotBlank(itemId))
                {
                    result.put("itemId", itemId);
                    result.put("ts", ts);
                    result.put("type", "save");
                    itemIdInfo.add(result);
                }
                i = i + 1;
            }
            else
            {
                // The stored ts uses the same divided value as the comparison, so both sources
                // carry times on one scale in the output.
                Long ts = MapUtils.getLong(behaviorMap, "ts", 0L)/1000;
                String itemId = MapUtils.getString(behaviorMap, "itemId", "");
                String eid = MapUtils.getString(behaviorMap, "eid", "");
                if (StringUtils.isNotBlank(itemId))
                {
                    result.put("itemId", itemId);
                    result.put("ts", ts);
                    // Only the exact eid "10000004" is typed save; any other eid, including an
                    // empty one, becomes click.
                    if (eid.equals("10000004"))
                    {
                        result.put("type", "save");
                    }
                    else
                    {
                        result.put("type", "click");
                    }

                    itemIdInfo.add(result);
                }
                j = j + 1;
            }
            totlaSize = totlaSize + 1;
        }


        // 如果totlaSize 无法继续填满Size了，则直接往下补齐
        if (totlaSize < size)
        {
            // These tail loops run only when fewer than size steps were taken. At most one of them
            // has entries left, because the merge loop ends only when a list is used up or the
            // step count reaches size. They append every remaining entry with no step count.
            while (i < savedItemsInfo.size())
            {
                Map<String, Object> result = new HashMap<>();
                Map<String, Object> map = savedItemsInfo.get(i);
                String itemId = MapUtils.getString(map, "weshopItemId", "");
                Long ts = MapUtils.getLong(map, "created", 0L);
                if (StringUtils.isNotBlank(itemId))
                {
                    result.put("itemId", itemId);
                    result.put("ts", ts);
                    result.put("type", "save");
                    itemIdInfo.add(result);
                }
                i = i + 1;
            }
            // Behavior entries left over are added with the same divide-by-1000 and eid rules as
            // in the merge loop.
            while (j < behaviorItemsInfo.size())
            {
                Map<String, Object> result = new HashMap<>();
                Map<String, Object> insideMap = behaviorItemsInfo.get(j);
                Long ts = MapUtils.getLong(insideMap, "ts", 0L)/1000;
                String itemId = MapUtils.getString(insideMap, "itemId", "");
                String eid = MapUtils.getString(insideMap, "eid", "");
                if (StringUtils.isNotBlank(itemId))
                {
                    result.put("itemId", itemId);
                    result.put("ts", ts);
                    if (eid.equals("10000004"))
                    {
                        result.put("type", "save");
                    }
                    else
                    {
                        result.put("type", "click");
                    }
                    itemIdInfo.add(result);
                }
                j = j + 1;
            }
        }

        // The merged list keeps the pick order of the loop above; when neither search returns
        // anything, it is empty.
        taichiContext.putOperatorParam(output,itemIdInfo);
    }
}
