/*
 * Recall operator that asks EsBulletTool.newTagQuery for an Elasticsearch request, passing it the
 * item ids from CacheTool.getHistoryItemId. It runs that request through EsTool.search and hands
 * the hit list to AcmTool.addAcmPmTag with the tag string "201". It then stores the hits in the
 * context under the key held in output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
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
 * The Class BulletNewPolicy.
 */
public class BulletNewPolicy extends CommonOperatorSync{

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BulletNewPolicy.class);

    /**
     * The output.
     */
    public String output;

    /**
     * Instantiates a new bullet new policy.
     *
     * @param output the output
     */
    public BulletNewPolicy(String output) {
        // output is the context key under which execute stores its hit list; it is the only state
        // the operator keeps between construction and execution.
        this.output = output;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // The history ids are read before the query is built because newTagQuery takes them as an
        // input alongside the context.
        List<String> historyRecData=CacheTool.getHistoryItemId(taichiContext);
        SearchRequest newTagQuery=EsBulletTool.newTagQuery(taichiContext,historyRecData);
        List<Map<String,Object>> finalResult=EsTool.search(taichiContext,newTagQuery);

        // 对于每一个item加上recid标签
        AcmTool.addAcmPmTag(finalResult,"201");

        // execute has no early exit, so every call that does not throw reaches this put, even when
        // the search returned no hits.
        taichiContext.putOperatorParam(output,finalResult);
    }
}
