/*
 * Recalls items that match the query's brand and product words loosely, through the same-product
 * phrases that the context holds for the joined product words. Unlike the full-match policy, it
 * passes the remaining "others" words and no last product word to the query builder, and it sizes
 * results with rowsParam rather than vipRowsParam. Results are tagged "126" and stored under the
 * output name. An empty list is written instead when the original query words, both brand and
 * product words, or the same-product entry are missing.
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

public class SearchSameCidMatchPolicy extends CommonOperatorSync {

    public String output;

    public SearchSameCidMatchPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        List<String> historyList = CacheTool.getHistoryItemId(taichiContext);

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);

        // The page size below is rowsNum times rowsParam. Both must be present, because they are
        // unboxed in the multiplication.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("rowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");

        List<String> distinctWordsList = (List<String>) MapUtils.getObject(resultMap, "distinctWordsList", new ArrayList<String>());
        String distinctWords = StringUtils.join(distinctWordsList, " ");

        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<String>());
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

        // Blank original query words end the policy with an empty output.
        if (StringUtils.isBlank(oriDistinctWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> brandWordsList = (List<String>)MapUtils.getObject(resultMap, "brandWordsList", new ArrayList<String>());
        List<String> productWordsList = (List<String>)MapUtils.getObject(resultMap, "productWordsList", new ArrayList<String>());
        List<String> othersWordsList = (List<String>)MapUtils.getObject(resultMap, "othersWordsList", new ArrayList<String>());
        Map<String, List<String>> sameProductMap = (Map<String, List<String>>) taichiContext.getOperatorParam("sameProductMapRes");

        String brandWords = StringUtils.join(brandWordsList, " ").trim();
        String productWords = StringUtils.join(productWordsList, " ").trim();
        String othersWords = StringUtils.join(othersWordsList, " ").trim();

        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        Map<String, List<String>> synonymWordsMap = (Map<String, List<String>>) MapUtils.getObject(preResultMap, "synonymWordsMap", new HashMap<>());

        // Either brand or product words is enough to pass this check. A brand-only query still
        // reaches the same-product lookup below, with an empty key.
        if (StringUtils.isBlank(brandWords) && StringUtils.isBlank(productWords)) {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

        List<String> sameProductList = new ArrayList<>();

        // The key is the product words joined in order, e.g. ["red","dress"] gives "red dress". An
        // absent or empty entry yields an empty output.
        if(sameProductMap.containsKey(productWords) && sameProductMap.get(productWords).size() > 0) {
            List<String> tmpList = sameProductMap.get(productWords);
            // Normalize each same-product phrase by sorting its words
            for(String word: tmpList) {
                // Sorting each phrase's words makes "dress red" and "red dress" identical. The
                // fixed-size list from Arrays.asList still allows this in-place sort.
                List<String> newProductWordsList = Arrays.asList(word.split(" "));
                Collections.sort(newProductWordsList);
                String newWord = StringUtils.join(newProductWordsList, " ").trim();
                sameProductList.add(newWord);
            }
            // Brand words, the sorted same-product phrases, other words, synonyms, source (-1 when
            // the request lacks it) and history are all left to the shared builder.
            BoolQueryBuilder productMatchQuery = EsItemSearchTool.searchSameCidMatchQuery(taichiContext, source,
                    synonymWordsMap, brandWords, sameProductList, othersWords, historyList);


            SearchRequest searchRequest = EsItemSearchTool.TopNewBizV1(taichiContext, productMatchQuery, rowsNum * rowsParam, distinctWords);

            List<Map<String, Object>> finalResult = EsTool.search(taichiContext, searchRequest);
            AcmTool.addAcmPmTag(finalResult, "126");
            taichiContext.putOperatorParam(output, finalResult);
        } else {
            taichiContext.putOperatorParamWithEmptyList(output);
            return;
        }

    }
}
