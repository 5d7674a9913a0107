/*
 * Side-bar recall operator that reads the BulletId request parameter and passes it as a string,
 * together with the history item ids, to EsBulletTool.sideBarRandomQuery. The hits from
 * EsTool.search are handed to AcmTool.addAcmPmTag with "201" and stored under output. When
 * BulletId is absent, no search runs and output receives an empty list.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsBulletTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class BulletSideBarRandomPolicy.
 */
public class BulletSideBarRandomPolicy extends CommonOperatorSync {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BulletSideBarRandomPolicy.class);

    /**
     * The output.
     */
    public String output;

    /**
     * Instantiates a new bullet side bar random policy.
     *
     * @param output the output
     */
    public BulletSideBarRandomPolicy(String output) {
        // output is the context key for both the empty-list result and the search result.
        this.output = output;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // History ids are loaded before the BulletId check, so that read happens even on calls
        // that end with an empty result.
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam=taichiContext.getTaichiParam();
        // A BulletId value that is not an Integer throws ClassCastException here instead of
        // reaching the null check.
        Integer BulletId=(Integer)(taichiParam.getParams()).get("BulletId");

        // bulletId为空，返回空
        if (BulletId == null)
        {
            // Storing an empty list keeps the output key present when no bullet id was sent.
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // 查询elasticsearch
        SearchRequest randomTagQuery=EsBulletTool.sideBarRandomQuery(taichiContext,historyRecData,BulletId.toString());
        // The search runs only with a non-null bullet id.
        List<Map<String,Object>> finalResult=EsTool.search(taichiContext,randomTagQuery);

        // 对于每一个item加上recid标签
        AcmTool.addAcmPmTag(finalResult,"201");

        taichiContext.putOperatorParam(output,finalResult);
    }
}
