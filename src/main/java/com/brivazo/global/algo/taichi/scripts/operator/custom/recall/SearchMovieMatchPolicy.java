/*
 * Recall operator that runs a collapsed Elasticsearch search for movie-intent queries and stores
 * the tagged hits under the configured output key. It reads query-rewrite results from the
 * context's QRMap and exits with an empty list when the original query words are blank or no movie
 * flag is set. Otherwise it builds a bool query from the lemmatized words plus the user's history
 * item ids.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchMovieMatchPolicy extends CommonOperatorSync {

  /**
   * Context key under which the result list, or an empty list on early exit, is stored.
   */
  public String output;

  public SearchMovieMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {
    List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    // Falls back to -1 when the request params carry no source.
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
    Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
    Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

    List<String> movieList = (List<String>) MapUtils.getObject(resultMap, "movieList", new ArrayList<String>());
    List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
    // A missing key in QRMap, or a null QRMap, yields an empty list, so the join gives "" rather
    // than failing; e.g. ["red","dress"] becomes "red dress".
    String distinctWords = StringUtils.join(distinctWordsList, " ");
    // 原始非lemma的result_query
    List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
    String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

    if (StringUtils.isBlank(oriDistinctWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    }

    // The first movieList entry acts as a flag: an empty list, or a first element equal to the
    // exact, case-sensitive string "false", skips the search.
    if (movieList.isEmpty() || "false".equals(movieList.get(0))) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    }

    BoolQueryBuilder movieMatchQuery = EsItemSearchTool.searchMovieMatchQuery(taichiContext, source, distinctWords, historyList);
    SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(taichiContext, movieMatchQuery, 15, distinctWords);
    List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);

    // Applies pm tag "120" to the result list before it is published to the context.
    AcmTool.addAcmPmTag(finalResult, "120");
    taichiContext.putOperatorParam(output, finalResult);

  }
}
