/*
 * Side-bar recall operator that first fetches the current bullet's record by the BulletId request
 * parameter and reads its tags list from the first hit. It sorts those tags by ascending level
 * with mapComparator and collects their tagId values in that order. It then searches with
 * EsBulletTool.sidebarTagsQuery using the history ids, the bullet id and the tag ids, tags the
 * hits with "202", and stores them under output. A missing id, an unreadable lookup or an empty
 * tag list each store an empty list.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsBulletTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class BulletSideBarTagsPolicy.
 */
public class BulletSideBarTagsPolicy extends CommonOperatorSync {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BulletSideBarTagsPolicy.class);

    /**
     * The output.
     */
    public String output;

    /**
     * Instantiates a new bullet side bar tags policy.
     *
     * @param output the output
     */
    public BulletSideBarTagsPolicy(String output) {
        // output is the context key that receives either the empty list or the final hit list.
        this.output = output;
    }

    /**
     * The map comparator.
     */
    public Comparator<Map<String, Object>> mapComparator = new Comparator<Map<String, Object>>() {
        // Orders tag maps by their level value in ascending order by casting each level to
        // Integer. A map whose level is absent throws NullPointerException during sorting, and a
        // non-Integer level throws ClassCastException.
        @Override
        public int compare(Map<String, Object> m1, Map<String, Object> m2) {
            return ((Integer) m1.get("level")).compareTo((Integer) m2.get("level"));
        }
    };


    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // The value must be an Integer; any other type throws ClassCastException before the null
        // check.
        Integer BulletId = (Integer)(taichiParam.getParams()).get("BulletId");

        // bulletId为空，返回空
        if (BulletId == null)
        {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // 到elasticsearch搜索当前bullet的标签信息
        SearchRequest BulletIdQuery = EsBulletTool.getInfoById(taichiContext, BulletId.toString());
        // This search only fetches the bullet's own record to read its tags; its hits are not
        // returned.
        List<Map<String,Object>> BulletResult = EsTool.search(taichiContext, BulletIdQuery);
        List<Map<String,Object>> tags = new ArrayList<>();
        try
        {
            // An empty hit list makes get(0) throw and a tags value that is not a List fails the
            // cast; both are caught below. A missing key yields the empty default list.
            tags = (List<Map<String,Object>>) MapUtils.getObject(BulletResult.get(0), "tags", new ArrayList());
        }
        catch (Exception e)
        {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // 获取到tags为空，返回空
        if (tags.isEmpty())
        {
            // With no tags there is nothing to query on, so the second search is skipped.
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // 根据标签level排序
        Collections.sort(tags, mapComparator);
        List<String> names = new ArrayList<>();
        List<Integer> tagIds = new ArrayList<>();
        for (Map<String, Object> ele: tags)
        {
            names.add((String) ele.get("name"));
            // Each tag must carry an Integer tagId; the list keeps the level order set by the
            // sort.
            tagIds.add((Integer) ele.get("tagId"));
        }

        // 在es中搜索结果
        SearchRequest sidebarTagsQuery = EsBulletTool.sidebarTagsQuery(taichiContext, historyRecData, BulletId.toString(), tagIds);
        // The tag ids go to the query in ascending level order; the names list built alongside
        // them is not passed on.
        List<Map<String,Object>> finalResult = EsTool.search(taichiContext,sidebarTagsQuery);

        // 对于每一个item加上recid标签
        AcmTool.addAcmPmTag(finalResult,"202");

        taichiContext.putOperatorParam(output,finalResult);
    }
}
