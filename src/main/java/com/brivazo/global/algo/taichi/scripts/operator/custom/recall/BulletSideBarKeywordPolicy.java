/*
 * Side-bar recall operator that runs two Elasticsearch searches in sequence. The first looks up
 * the current bullet by the BulletId request parameter and reads the rank_keywords list from its
 * first hit. The second passes those keywords, the bullet id and the history item ids to
 * EsBulletTool.sidebarKeywordQuery. Its hits are tagged with "200" and stored under output. A
 * missing id, an unreadable lookup result or an empty keyword list each store an empty list
 * instead.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class BulletSideBarKeywordPolicy.
 */
public class BulletSideBarKeywordPolicy extends CommonOperatorSync {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BulletSideBarKeywordPolicy.class);

    /**
     * The output.
     */
    public String output;

    /**
     * Instantiates a new bullet side bar keyword policy.
     *
     * @param output the output
     */
    public BulletSideBarKeywordPolicy(String output) {
        this.output = output;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        // 获取历史推荐的item的id
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);

        // 获取bulletId
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // The parameter is cast straight to Integer, so a value of any other type throws
        // ClassCastException out of execute rather than taking the empty-list path.
        Integer BulletId = (Integer)(taichiParam.getParams()).get("BulletId");

        // bulletId为空，返回空
        if (BulletId == null)
        {
            // An empty list is stored rather than nothing, so the output key is filled on this
            // path too.
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // elasticsearch中获取当前bullet的keywords信息
        SearchRequest BulletIdQuery = EsBulletTool.getInfoById(taichiContext, BulletId.toString());
        // This lookup search only serves to fetch the bullet's own record; its hits are not part
        // of the output.
        List<Map<String,Object>> BulletResult = EsTool.search(taichiContext, BulletIdQuery);
        List<String> Keywords = new ArrayList<>();
        try
        {
            // Only the first hit is read. An empty hit list makes get(0) throw, and a
            // rank_keywords value that is not a List fails the cast; both land in the catch. A
            // missing or null key yields the empty default list instead and falls through to the
            // emptiness check.
            Keywords = (List<String>) MapUtils.getObject(BulletResult.get(0), "rank_keywords", new ArrayList());
        }
        catch (Exception e)
        {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // 获取到Keywords为空,返回空
        if (Keywords.isEmpty())
        {
            // With no keywords there is nothing to match on, so the second search is skipped and
            // output gets an empty list.
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }


        // 查询elasticsearch
        SearchRequest sidebarKeywordQuery = EsBulletTool.sidebarKeywordQuery(taichiContext, historyRecData, BulletId.toString(), Keywords);
        // The bullet id is sent as a string, matching the form used by the lookup query above.
        List<Map<String,Object>> finalResult = EsTool.search(taichiContext,sidebarKeywordQuery);

        // 对于每一个item加上recid标签
        AcmTool.addAcmPmTag(finalResult,"200");

        taichiContext.putOperatorParam(output,finalResult);
    }
}
