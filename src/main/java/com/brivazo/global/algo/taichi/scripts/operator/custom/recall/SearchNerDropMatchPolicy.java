/*
 * Recall operator that queries by product, brand and other entity words using a TF-IDF-only match
 * and a collapsed search of 15. It needs non-blank original query words, product words and other
 * words; if any of them is blank, it stores an empty list under the output key. Product words are
 * used three ways: in original order, in alphabetical order, and as the last word alone. All three
 * are passed together with the synonym and original-to-lemma maps from preResultMap and the user's
 * history ids.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchNerDropMatchPolicy extends CommonOperatorSync {

  /**
   * Context key where the collapsed result or an empty list is stored.
   */
  public String output;

  public SearchNerDropMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {

    List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
    Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
    Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

    List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
    String distinctWords = StringUtils.join(distinctWordsList, " ");
    // 原始非lemma的result_query
    List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
    String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

    // Blank covers an absent list, an empty list and words made only of whitespace.
    if (StringUtils.isBlank(oriDistinctWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    }

    List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
    List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
    List<String> othersWordsList = (List<String>) MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());

    String productWords = StringUtils.join(productWordsList, " ").trim();
    String brandWords = StringUtils.join(brandWordsList, " ").trim();
    String othersWords = StringUtils.join(othersWordsList, " ").trim();

    Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
    Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
    // Defaults to an empty map when preResultMap or this key is missing, like the synonym map
    // above.
    Map<String, String> oriToLemmaMap = (Map<String, String>) MapUtils.getObject(preResultMap, "oriToLemmaMap", new HashMap<>());

    // 取productWords最后一个词，再排序
    if (StringUtils.isBlank(productWords) || StringUtils.isBlank(othersWords)) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    } else {
      List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
      // The last space-separated token is taken before sorting: "phone case red" gives "red".
      String productEnd = newProductWordsList.get(CollectionUtils.size(newProductWordsList) - 1);

      // Captured before the in-place sort below, which reorders the array backing this list;
      // swapping these steps would lose the original order.
      String oriProductWords = StringUtils.join(newProductWordsList, " ").trim();
      // Arrays.asList permits sorting though not adding or removing; "phone case red" becomes
      // "case phone red".
      Collections.sort(newProductWordsList);
      productWords = StringUtils.join(newProductWordsList, " ").trim();

      BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchTfIdfOnlyMatchQuery(taichiContext, source,
              synonymWordsMap, oriToLemmaMap,
              productWords, oriProductWords, distinctWords,
              productEnd, brandWords, othersWords, historyList);

      // The collapsed request uses a fixed size of 15 rather than one derived from the row
      // parameters.
      SearchRequest searchRequest = EsItemSearchTool.TopCollapseBiz(taichiContext, productMatchQuery, 15, distinctWords);
      List<Map<String, Object>> finalResult = EsTool.collapseSearch(taichiContext, searchRequest);

      // Hits carry pm tag "122".
      AcmTool.addAcmPmTag(finalResult, "122");
      taichiContext.putOperatorParam(output, finalResult);
    }
  }
}
