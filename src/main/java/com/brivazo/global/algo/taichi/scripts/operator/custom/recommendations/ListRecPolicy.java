/*
 * Runs the request built by EsItemListTool.itemRecQuery, then stores under the output key the
 * result of CollectionTool.randomPick applied to the hits and the requested row count.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recommendations;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemListTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.List;
import java.util.Map;

import org.elasticsearch.action.search.SearchRequest;

/**
 * list页通用召回
 **/
public class ListRecPolicy extends CommonOperatorSync {

    public String output;

    public ListRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        SearchRequest itemRecQuery = EsItemListTool.itemRecQuery(taichiContext);
        List<Map<String, Object>> recallList = EsTool.search(taichiContext, itemRecQuery);
        int size = taichiContext.getTaichiParam().getRows();
        // The pick size comes from the request's rows parameter.
        List<Map<String, Object>> finalResult = CollectionTool.randomPick(recallList,size);

        taichiContext.putOperatorParam(output, finalResult);
    }
}
