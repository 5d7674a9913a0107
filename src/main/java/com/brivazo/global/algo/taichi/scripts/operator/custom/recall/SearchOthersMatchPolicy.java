/*
 * Others-word recall that builds a query from brand, product and other words, synonyms and the
 * user's history item ids, then runs a plain search through the V1 request builder. It stores an
 * empty list under the output key when the original query words are blank or when brand and
 * product words are both blank. The request size comes from rowsNum times vipRowsParam, and the
 * results are tagged "116".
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchOthersMatchPolicy extends CommonOperatorSync {

  /**
   * Context key receiving the tagged results or an empty list.
   */
  public String output;

  public SearchOthersMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {

    // History ids from the cache helper are passed on to the query builder; this is the only input
    // that differs from SearchNoFilterOthersMatchPolicy.
    List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
    // vipRowsParam and rowsNum are unboxed in the size product, so both must be set in the
    // context.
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
    // Each joined string is trimmed, so a list holding only empty strings becomes "" and counts as
    // blank below.
    String othersWords = StringUtils.join(othersWordsList, " ").trim();

    Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
    Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());

    // Proceeds when either brand or product words exist; brand words alone with empty product
    // words still search, using "" for both product forms.
    if (StringUtils.isBlank(brandWords) && StringUtils.isBlank(productWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    } else {
      List<String> newProductWordsList = Arrays.asList(productWords.split(" "));

      // Built before the sort, which reorders the list's backing array in place.
      String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
      // Alphabetical order: "tee cotton" becomes "cotton tee", while the original order stays in
      // oriProductWords.
      Collections.sort(newProductWordsList);
      productWords = StringUtils.join(newProductWordsList, " ").trim();

      BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchOthersMatchQuery(taichiContext, source,
              synonymWordsMap, brandWords, productWords, oriProductWords, othersWords, historyList);

      // E.g. rowsNum 10 and vipRowsParam 5 request 50 rows.
      SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, rowsNum * rowsParam, distinctWords);
      List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);

      AcmTool.addAcmPmTag(finalResult, "116");
      taichiContext.putOperatorParam(output, finalResult);
    }
  }
}
