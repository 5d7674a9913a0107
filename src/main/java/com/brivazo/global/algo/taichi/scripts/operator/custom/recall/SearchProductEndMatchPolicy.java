/*
 * Recall operator that searches by the last product word of the rewritten query and treats the
 * remaining query text, minus the brand words, as the other words. It reads QRMap, preResultMap
 * and the history list from the context, builds the query with EsItemSearchTool, runs
 * EsTool.search for rowsNum times rowsParam hits and stores the tagged hits under the output key.
 * It stops early with an empty-list result when the original distinct words or the product words
 * are blank, or when the last product word is in a fixed list of five words.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;

public class SearchProductEndMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchProductEndMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception
    {
        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        // This policy reads rowsParam, not vipRowsParam. Both it and rowsNum must be set, because
        // they are multiplied to get the search size.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        // brand + product + other 得query
        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        // Trimmed here because the head word and the brand words are later removed from this
        // string to form otherWords.
        String distinctWords = StringUtils.join(distinctWordsList, " ").trim();

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        if(StringUtils.isBlank(oriDistinctWords)){
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // product词组
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        String productWords = StringUtils.join(productWordsList, " ").trim();
        List<String> brandWordsList = (List<String>) MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();

        // A non-blank productWords guarantees at least one token after the split, so the
        // last-index lookup below never goes negative.
        if(StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<String, List<String>>());
        List<String> newProductWordsList = Arrays.asList(productWords.split(" "));
        // The last token is the head word; for example, product words "smart phone" give "phone".
        String productEnd = newProductWordsList.get(CollectionUtils.size(newProductWordsList)-1);

        // The contains check is exact and case-sensitive, so "Case" or "cases" would not stop the
        // policy.
        List<String> noProductList = Arrays.asList("kit","set", "case", "holder", "accessory");
        if(noProductList.contains(productEnd))
        {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        // The other words are the query text with the head word, then any brand words, removed.
        // For example, "red phone case" with end "case" gives "red phone ".
        String otherWords = QueryReWriteTool.getReplace(distinctWords, productEnd, "");
        // The joined brand string goes to getReplace as one term, and only after the head word has
        // already been removed.
        if(StringUtils.isNotBlank(brandWords)) {
            otherWords = QueryReWriteTool.getReplace(otherWords, brandWords, "");
        }

        // This builder takes the otherWords derived above instead of othersWordsList from QRMap.
        // It receives only the unsorted product words.
        BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchProductEndMatchQuery(taichiContext, source, synonymWordsMap, otherWords,productWords, brandWords, historyList);
        SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, rowsNum * rowsParam, distinctWords);
        List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
        // The hits are tagged with this policy's code before being stored.
        AcmTool.addAcmPmTag(finalResult, "121");
        taichiContext.putOperatorParam(output, finalResult);
    }
}
