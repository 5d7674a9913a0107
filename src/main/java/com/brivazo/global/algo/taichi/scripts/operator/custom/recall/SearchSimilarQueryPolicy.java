/*
 * Looks up stored queries related to the current one in the query index, by exact phrase match on
 * their rewritten form. The joined distinct words are first swapped for a rewritten form when
 * preResultMap's lemmaToOriMap maps a different key to exactly that text. The search then returns
 * up to 300 entries in ascending popularity. Each hit gains a wordCount of its queryReWrite, and
 * the list is stored under the output name; in debug mode the query and results are also copied
 * into the debug info.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class SearchSimilarQueryPolicy extends CommonOperatorSync {

    public String output;

    public SearchSimilarQueryPolicy(String output) {
        this.output = output;
    }
    private static final String INDEX_QUERY_SEARCH = "query_search";
    private static final int NUMS = 300;


    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Sets the request's row count to 100; this search itself is sized by NUMS instead.
        taichiParam.setRows(100);
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());

        String query = StringUtils.join(distinctWordsList, " ");

        // Keys are rewritten forms and values are the original text. Only an entry whose value
        // equals the whole query and whose key differs applies, e.g. {"run shoe" -> "running
        // shoes"} turns "running shoes" into "run shoe". The first such entry in map iteration
        // order wins.
        for(Map.Entry<String, String> elem : queryMap.entrySet()){
            String queryRewrite = elem.getKey();
            String oriQuery = elem.getValue();
            if(StringUtils.equals(query, oriQuery) && !StringUtils.equals(queryRewrite, oriQuery)) {
                query = query.replace(oriQuery, queryRewrite);
                break;
            }
        }

        BoolQueryBuilder queryString = searchSimilarQuery(query);
        SearchRequest searchRequest = TopK(queryString, NUMS);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);

        finalResult.forEach(map -> {
            String uq = MapUtils.getString(map, "queryReWrite");
            // StringUtils.split drops empty tokens, so "red  dress" counts 2.
            int wordCount = StringUtils.split(uq, " ").length;
            map.put("wordCount", wordCount);
        });
        taichiContext.putOperatorParam(output, finalResult);

        if(taichiContext.isDebugMode()) {
            Map<String, Object> debugInfo = taichiContext.debugInfoAsMap();
            debugInfo.put("es查询query", queryString.toString());
            debugInfo.put("es查询结果", finalResult.toString());
        }
    }

    private static BoolQueryBuilder searchSimilarQuery(String query) {
        // Exact phrase match on queryReWrite, or match all when the query is empty
        BoolQueryBuilder finalQuery =
            QueryBuilders.boolQuery();
        // An empty query matches every entry, so up to NUMS entries of the whole index come back
        // in popularity order.
        if (StringUtils.isNotEmpty(query)) {
            QueryBuilder similarQueryString =
                    QueryBuilders.matchPhraseQuery("queryReWrite", query).slop(0);
            finalQuery.must(similarQueryString);
        } else {
            finalQuery.must(QueryBuilders.matchAllQuery());
        }
        return finalQuery;
    }

    private static SearchRequest TopK(BoolQueryBuilder queryString, int rows) {
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryString);
        // The sort is ascending, so the least popular entries come first.
        sourceBuilder.sort("popularity", SortOrder.ASC);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(new String[] {"query", "queryReWrite"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[] { INDEX_QUERY_SEARCH });
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }
}
