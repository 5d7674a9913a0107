/*
 * Recall operator that runs a fully-matching query on the lemmatized query words and brand words
 * as a plain Elasticsearch search sized by rowsNum times rowsParam. It passes an empty history
 * list to the query builder, so no user history ids reach the query, and it uses the synonym map
 * from preResultMap. A blank original query publishes an empty list instead.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchNoFilterFullyMatchPolicy extends CommonOperatorSync {

  private static final Logger log = LoggerFactory.getLogger(SearchNoFilterFullyMatchPolicy.class);
  /**
   * Key for the published hit list.
   */
  public String output;

  public SearchNoFilterFullyMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {
    // An empty list is used here, while other recall policies load history through CacheTool, so
    // the builder receives no history ids.
    List<String> historyList = new ArrayList<>();
    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);

    Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
    Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());

    Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
    // Both values are unboxed in the size product below, so each must be present in the context; a
    // null would throw NullPointerException there.
    Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

    List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
    String distinctWords = StringUtils.join(distinctWordsList, " ");
    // 原始非lemma的result_query
    List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
    String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

    if (StringUtils.isBlank(oriDistinctWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    }

    List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
    // Brand words may be blank; unlike the product-based policies, no brand or product check runs
    // before querying.
    String brandWords = StringUtils.join(brandWordsList, " ").trim();

    BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchFullyMatchQuery(taichiContext, source, synonymWordsMap, distinctWords, brandWords, historyList);
    // The size is rowsNum * rowsParam, e.g. 20 and 3 give 60 rows.
    SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, fullyMatchQuery, rowsNum * rowsParam, distinctWords);

    List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
    // Tag "113" is applied before the results are stored.
    AcmTool.addAcmPmTag(finalResult, "113");
    taichiContext.putOperatorParam(output, finalResult);
  }
}
