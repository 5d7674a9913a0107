/*
 * Others-word recall without history: builds a query from brand, product and other words plus
 * synonyms and runs a plain Elasticsearch search through the V1 request builder. It sizes the
 * request from rowsNum and vipRowsParam, gives the builder an empty history list, and tags the
 * results "116". It stops with an empty list when the original query words are blank or when brand
 * and product words are both blank.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchNoFilterOthersMatchPolicy extends CommonOperatorSync {

  public String output;

  public SearchNoFilterOthersMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {

    // No history ids are loaded, so the builder receives none; SearchOthersMatchPolicy is the
    // variant that loads them through CacheTool.
    List<String> historyList = new ArrayList<>();
    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
    // Reads vipRowsParam rather than rowsParam; it and rowsNum are both unboxed in the size
    // product, so neither may be null.
    Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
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
    List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
    List<String> othersWordsList = (List<String>) MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());

    String brandWords = StringUtils.join(brandWordsList, " ").trim();
    String productWords = StringUtils.join(productWordsList, " ").trim();
    String othersWords = StringUtils.join(othersWordsList, " ").trim();

    Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
    Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());

    // Only one of brand or product words needs to be non-blank; the other words may be empty.
    if (StringUtils.isBlank(brandWords) && StringUtils.isBlank(productWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    } else {
      // With product words blank but brand words present, "".split(" ") gives [""], so the
      // original and sorted forms both stay "".
      List<String> newProductWordsList = Arrays.asList(productWords.split(" "));

      String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
      // Sorting happens after oriProductWords is built because it reorders the backing array in
      // place; e.g. "shoe running" becomes "running shoe".
      Collections.sort(newProductWordsList);
      productWords = StringUtils.join(newProductWordsList, " ").trim();

      BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchOthersMatchQuery(taichiContext, source,
              synonymWordsMap, brandWords, productWords, oriProductWords, othersWords, historyList);

      // The row count is rowsNum * vipRowsParam, e.g. 10 and 5 give 50.
      SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, rowsNum * rowsParam, distinctWords);
      List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);

      // Uses the same tag "116" as the history-aware variant, so the two outputs share it.
      AcmTool.addAcmPmTag(finalResult, "116");
      taichiContext.putOperatorParam(output, finalResult);
    }
  }
}
