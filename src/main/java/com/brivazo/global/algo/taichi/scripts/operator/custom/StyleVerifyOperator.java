/*
 * Checks which optional style and album inputs a request carries and publishes them, plus two
 * derived booleans, under six caller-chosen context keys. The lists sCidList, relatedSourceIds and
 * topItemIds are taken from the request parameters, or left empty when absent. When sourceTagList
 * is present, up to twenty randomly chosen source ids carrying any of those tags are fetched from
 * Elasticsearch. The first flag is true when either the category list or the fetched source ids
 * are non-empty. The album flag is true when related sources or top items are present.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class StyleVerifyOperator extends CommonOperatorSync {
    public String outputV1;
    public String outputV2;
    public String outputV3;
    public String outputV4;
    public String outputV5;
    public String outputV6;

    public StyleVerifyOperator(String outputV1, String outputV2, String outputV3, String outputV4, String outputV5, String outputV6) {
        this.outputV1 = outputV1;
        this.outputV2 = outputV2;
        this.outputV3 = outputV3;
        this.outputV4 = outputV4;
        this.outputV5 = outputV5;
        this.outputV6 = outputV6;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(TaichiContext taichiContext) throws Exception {

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        List<String> sCidList = new ArrayList<>();
        // Each list parameter is cast unchecked; a missing or null params map leaves the empty
        // default in place.
        if (taichiParam.getParams() != null && taichiParam.getParams().get("sCidList") != null) {
            sCidList = (List<String>) taichiParam.getParams().get("sCidList");
        }

        // 根据sourceTag随机查询sourceId
        List<String> sourceList = new ArrayList<>();
        if (taichiParam.getParams() != null && taichiParam.getParams().get("sourceTagList") != null) {
            List<String> sourceTagList = (List<String>) taichiParam.getParams().get("sourceTagList");
            QueryBuilder tagQuery = QueryBuilders.termsQuery("tags.tagId", sourceTagList);
            Script script = new Script("Math.random()");
            // Scoring each tag match with Math.random() makes the twenty hits a random sample of
            // matching sources rather than the best matches.
            QueryBuilder query = QueryBuilders.scriptScoreQuery(tagQuery, script);
            String fl[] = new String[]{"id"};

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.query(query);
            sourceBuilder.from(0);
            sourceBuilder.size(20);
            // Only the id field is returned from each document.
            sourceBuilder.fetchSource(fl, null);
            SearchRequest searchRequest = new SearchRequest("source_search");
            searchRequest.source(sourceBuilder);
            List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
            for (Map<String, Object> tmp: finalResult) {
                // A hit without an id contributes an empty string, which still counts toward the
                // non-empty check below.
                String sourceId = MapUtils.getString(tmp, "id", "");
                sourceList.add(sourceId);
            }
        }

        boolean flag = false;
        if (!sCidList.isEmpty() || !sourceList.isEmpty()) {
            flag = true;
        }

        List<String> relatedSourceIds = new ArrayList<>();
        if (taichiParam.getParams() != null && taichiParam.getParams().get("relatedSourceIds") != null) {
            relatedSourceIds = (List<String>) taichiParam.getParams().get("relatedSourceIds");
        }

        //获取相关item
        List<String> topItemIds = new ArrayList<>();
        if (taichiParam.getParams() != null && taichiParam.getParams().get("topItemIds") != null) {
            topItemIds = (List<String>) taichiParam.getParams().get("topItemIds");
        }

        boolean albumFlag = false;
        if (!relatedSourceIds.isEmpty() || !topItemIds.isEmpty()) {
            albumFlag = true;
        }

        // Writes outputs in the order flag, sCidList, sourceList, albumFlag, relatedSourceIds,
        // topItemIds, matching constructor arguments one to six.
        taichiContext.putOperatorParam(outputV1, flag);
        taichiContext.putOperatorParam(outputV2, sCidList);
        taichiContext.putOperatorParam(outputV3, sourceList);
        taichiContext.putOperatorParam(outputV4, albumFlag);
        taichiContext.putOperatorParam(outputV5, relatedSourceIds);
        taichiContext.putOperatorParam(outputV6, topItemIds);
    }
}
