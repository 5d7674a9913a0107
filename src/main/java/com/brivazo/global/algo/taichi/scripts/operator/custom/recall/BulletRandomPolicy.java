/*
 * Recall operator with the same flow as its "new" sibling, but it builds the request with
 * EsBulletTool.randomTagQuery. It reads the history item ids, searches Elasticsearch through
 * EsTool.search, and passes the hits to AcmTool.addAcmPmTag with "200". The tagged list is stored
 * under the context key held in output.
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
 * The Class BulletRandomPolicy.
 */
public class BulletRandomPolicy extends CommonOperatorSync {

    /**
     * The logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BulletRandomPolicy.class);

    /**
     * The output.
     */
    public String output;

    /**
     * Instantiates a new bullet random policy.
     *
     * @param output the output
     */
    public BulletRandomPolicy(String output) {
        // output names the context key that receives the hit list; execute reads it only at the
        // final put.
        this.output = output;
    }

    /* (non-Javadoc)
     * @see com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync#execute(com.brivazo.algo.taichi.sdk.entity.TaichiContext)
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // The history ids come first because randomTagQuery needs them together with the context
        // to build its request.
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        SearchRequest randomTagQuery = EsBulletTool.randomTagQuery(taichiContext,historyRecData);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext,randomTagQuery);

        // 对于每一个item加上recid标签
        AcmTool.addAcmPmTag(finalResult,"200");

        // No branch returns early, so this put runs on every call that does not throw, whatever
        // the number of hits.
        taichiContext.putOperatorParam(output, finalResult);
    }
}
