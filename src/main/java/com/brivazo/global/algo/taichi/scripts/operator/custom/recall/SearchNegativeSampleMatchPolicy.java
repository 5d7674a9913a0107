/*
 * Negative-sample recall: finds items whose CLIP title embeddings are close to the query embedding
 * and keeps the high-scoring ones as negative ids. It then runs a regular Elasticsearch search
 * scoped by those ids, the product words, synonyms and history. Requests with a positive source
 * skip all of this and publish an empty list. The query embedding, QRMap and preResultMap must
 * already be in the context from earlier operators.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 负样本召回策略，取语义相似度高的一批样本做为负样本，再据此做召回
public class SearchNegativeSampleMatchPolicy extends CommonOperatorSync {

  private static final Logger log = LoggerFactory.getLogger(SearchNegativeSampleMatchPolicy.class);
  /**
   * Context key receiving the final hit list or an empty list.
   */
  public String output;

  public SearchNegativeSampleMatchPolicy(String output) {
    this.output = output;
  }

  @Override
  public void execute(TaichiContext taichiContext) throws Exception {
    List<String> historyList = CacheTool.getHistoryItemId(taichiContext);

    TaichiParam taichiParam = taichiContext.getTaichiParam();
    Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
    // Only source values of zero or below, including the -1 default, reach the embedding search.
    if (source > 0) {
      taichiContext.putOperatorParamWithEmptyList(output);
      return;
    }

    Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
    List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
    // Product words are joined with single spaces and trimmed, e.g. ["usb","cable"] gives "usb
    // cable"; an absent list gives "".
    String productWords = StringUtils.join(productWordsList, " ").trim();
    List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());

    Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
    Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());
    // query_embedding
    List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");

    String[] flFields = {"tradeItemId"};
    // Passes 100 for both numeric arguments and requests only the tradeItemId field; each hit map
    // is later read for its tradeItemId and score.
    List<Map<String, Object>> titleRes = EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_titleFeatures", 100, 100, flFields);
    EsItemSearchTool.searchKNNMatchQuery(queryEmb, "clip_imageFeatures", 100, 100, flFields);

    // 取得分>=0.5的高相关结果，去重后的id作为负样本
    List<String> resIds = new ArrayList<>();
    // The score is cast to Double, so each hit map must carry a non-null Double under "score";
    // e.g. a hit at 0.62 passes and one at 0.49 is dropped.
    titleRes = titleRes.stream().filter(e -> !resIds.contains(String.valueOf(e.get("tradeItemId"))) && (Double) e.get("score") >= 0.5).collect(Collectors.toList());
    // Ids picked from the filtered hits by the shared helper are copied into a new mutable list
    // before being appended.
    List<String> duplicateTradeItemIds = new ArrayList<>(BizDataFormatTool.getDuplicateTradeItemsId(titleRes));
    resIds.addAll(duplicateTradeItemIds);

    BoolQueryBuilder validIdMatchQuery = EsItemSearchTool.searchNegativeMatchQuery(taichiContext, source, synonymWordsMap, productWords, historyList, resIds);
    // The row count passed to the request equals the number of negative ids, e.g. 12 ids ask for
    // 12 rows.
    SearchRequest searchRequest = EsItemSearchTool.TopNewBiz(taichiContext, validIdMatchQuery, resIds.size(), productWords);

    List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
    // Tag "124_2" marks these hits before they are stored.
    AcmTool.addAcmPmTag(finalResult, "124_2");
    taichiContext.putOperatorParam(output, finalResult);
  }
}
