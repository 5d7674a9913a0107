/*
 * Recalls items whose product words fully match the query, using the same-product phrases that the
 * context holds for the query's joined product words. It reads the parsed query (QRMap), synonyms
 * (preResultMap), result-size factors and the cached history from the context. It sorts the words
 * within each same-product phrase and hands everything to the shared query builder. Results are
 * tagged "127" and written under the output name, and any missing piece of input yields an empty
 * list instead.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchSameCidFullyMatchPolicy extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(SearchSameCidFullyMatchPolicy.class);
    public String output;

    public SearchSameCidFullyMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());

        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        // The page size is rowsNum times vipRowsParam, unlike the partial-match policy, which
        // reads rowsParam. Both must be set in the context, because they are unboxed when
        // multiplied below.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");
        // With no original query words there is nothing to match, so the output is empty.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> productWordsList = (List<String>)MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        Map<String, List<String>> sameProductMap = (Map<String, List<String>>) taichiContext.getOperatorParam("sameProductMapRes");

        List<String> brandWordsList = (List<String>)MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        String brandWords = StringUtils.join(brandWordsList, " ").trim();

        String productWords = StringUtils.join(productWordsList, " ").trim();
        // Without product words there is no key into the same-product map and no last product
        // word.
        if(StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
        // The last product word is passed separately to the query builder, e.g. "shoes" from
        // ["running", "shoes"].
        String productEndWords = productWordsList.get(productWordsList.size() - 1);

        List<String> sameProductList = new ArrayList<>();

        // The lookup key is the product words joined by spaces in their original order. An absent
        // or empty entry leads to the empty-output branch.
        if(sameProductMap.containsKey(productWords) && sameProductMap.get(productWords).size() > 0) {
            List<String> tmpList = sameProductMap.get(productWords);
            // Normalize each same-product phrase by sorting its words
            for(String word: tmpList) {
                // Arrays.asList gives a fixed-size view that can still be sorted in place. For
                // example, "shoes running" becomes "running shoes", so word order in the stored
                // phrases does not matter.
                List<String> newProductWordsList = Arrays.asList(word.split(" "));
                Collections.sort(newProductWordsList);
                String newWord = StringUtils.join(newProductWordsList, " ").trim();
                sameProductList.add(newWord);
            }
            BoolQueryBuilder fullyMatchQuery = EsItemSearchTool.searchSameCidFullyMatchQuery(taichiContext, source, synonymWordsMap, distinctWords, brandWords, sameProductList, productEndWords, historyList);

            // distinctWords joins the distinct word list, while oriDistinctWords above only
            // decides whether the policy runs at all.
            SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, fullyMatchQuery, rowsNum * rowsParam, distinctWords);

            List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
            AcmTool.addAcmPmTag(finalResult, "127");
            taichiContext.putOperatorParam(output, finalResult);
        }else {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }
    }
}
