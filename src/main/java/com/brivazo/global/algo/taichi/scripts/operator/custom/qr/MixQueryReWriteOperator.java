/*
 * Reconciles the brand, product and other word lists set by earlier operators, then looks up
 * category ids and a movie flag. Everything is published as one map under the output key. execute
 * reads brandWordsList, productWordsList, othersWordsList, distinctWordsList and preResultMap from
 * the context, so those must be set before it runs. Product words on a fixed must-be-brand list
 * are dropped, and brands whose lemma appears in the product string are dropped. The query left
 * after removing brand words then decides which product words survive. The sorted surviving
 * product words drive a category search, and the distinct query words drive a movie search.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MixQueryReWriteOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixQueryReWriteOperator.class);

    public String output;
    public MixQueryReWriteOperator(String output) {
        this.output = output;
    }
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        taichiContext.getTaichiParam();
        Map<String, Object> result = new HashMap<>();

        //品牌词、品类词、其他词
        List<String> brandWordsList = (List<String>) taichiContext.getOperatorParam("brandWordsList");
        List<String> productWordsList = (List<String>) taichiContext.getOperatorParam("productWordsList");
        List<String> othersWordsList = (List<String>) taichiContext.getOperatorParam("othersWordsList");

        List<String> oriDistinctWordsList = (List<String>) taichiContext.getOperatorParam("distinctWordsList");

        //词典库中的词
        List<String> productAllList = (List<String>) taichiContext.getOperatorParam("productAllList");
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        // preResultMap supplies lemmaToOriMap (lemma to original form), oriToLemmaMap and
        // newQueryWords; each falls back to an empty value when absent.
        Map<String, String> queryMap = (Map<String, String>) MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());
        Map<String, String> oriToLemmaMap = (Map<String, String>) MapUtils.getObject(preResultMap, "oriToLemmaMap", new HashMap<>());
        String queryWords = (String) MapUtils.getObject(preResultMap, "newQueryWords", "");

        //获取queryWords的所有word
        List<String> distinctWordsList = new ArrayList<>();
        if (!oriDistinctWordsList.isEmpty()) {
            distinctWordsList.addAll(oriDistinctWordsList);
        }

        //通过调整品牌和非品牌之间的冲突后重写词串
        String productWords = StringUtils.join(productWordsList, " ").trim();
        // These words stay brands whatever the conflicts. "top yo" contains a space, so the
        // single-word product split below never matches it, while the brand loop tests whole brand
        // entries.
        List<String> mustBeBrand = Arrays.asList("apple", "lego", "top yo");

        //品类词若和品牌词冲突，归类为品牌词
        List<String> newProductWordsList = new ArrayList<>();
        // Product entries are joined and resplit so multi-word entries are checked word by word;
        // ["apple juice"] becomes [juice].
        for (String word : productWords.split(" ")) {
            if (StringUtils.isBlank(word) || mustBeBrand.contains(word)) continue;
            newProductWordsList.add(word);
        }

        //更新品类词
        productWords = StringUtils.join(newProductWordsList, " ").trim();

        //品牌词若跟品类词冲突的话，归为品类词
        List<String> newBrandWordsList = new ArrayList<>();
        for (String word : brandWordsList) {
            String newWord = word;
            // The brand's lemma, when known, is what gets tested against the products, but the
            // brand is kept in its original form.
            if (oriToLemmaMap.containsKey(word)) {
                newWord = oriToLemmaMap.get(word).trim();
            }

            if (mustBeBrand.contains(word)) {
                newBrandWordsList.add(word);
            } else {
                // This is a substring test on the joined product string, so a lemma that is part
                // of a longer product word also drops the brand. A brand with no lemma entry is
                // tested as written.
                if (productWords.contains(newWord)) {
                    continue;
                }
                newBrandWordsList.add(word);
            }
        }

        // queryWords中的品牌词正样本对应的query格式索引
        String brandWords = "";
        // Brands are mapped back to their original query form and joined with a leading space
        // each, so [nike, lego] gives " nike lego". The removal below fires only when that whole
        // sequence, in that order, occurs in queryWords.
        for (String word : newBrandWordsList) {
            if (queryMap.containsKey(word)) {
                word = queryMap.get(word).trim();
            }
            brandWords += " " + word;
        }

        if (queryWords.contains(brandWords.trim())) {
            queryWords = QueryReWriteTool.getReplace(queryWords, brandWords.trim(), "");
        }

        List<String> finalQueryList = new ArrayList<>();
        // Each remaining token is converted through oriToLemmaMap, the same form the brand test
        // compared against product words.
        for (String word : queryWords.split(" ")) {
            if (oriToLemmaMap.containsKey(word)) {
                word = oriToLemmaMap.get(word).trim();
            }
            if (StringUtils.isNotBlank(word)) {
                // 原始queryWords中的品牌词和品类词
                finalQueryList.add(word);
            }
        }

        List<String> resProductWordsList = new ArrayList<>();
        // Product words that are not left in the brand-stripped query are dropped; the order of
        // newProductWordsList is kept.
        for (String word : newProductWordsList) {
            if (finalQueryList.contains(word)) {
                resProductWordsList.add(word);
            }
        }

        // othersWordsList entries may hold several words. Joining and splitting flattens them, and
        // the filter drops empty pieces left by doubled spaces.
        List<String> othersList = Arrays.asList(StringUtils.join(othersWordsList, " ").split(" "));

        // 去除空元素
        othersList = othersList.stream()
            .filter(string -> !string.isEmpty())
            .collect(Collectors.toList());

        // 品牌词和品类词的原始输入query格式
        List<String> oldBrandList = new ArrayList<>();
        List<String> oldProductList = new ArrayList<>();

        // Brands are split into single words and each word is mapped to its original form. Words
        // without a queryMap entry are skipped, so the old lists hold only known original forms.
        for (String wordBrand : newBrandWordsList) {
            for (String word : wordBrand.split(" ")) {
                if (queryMap.containsKey(word)) {
                    oldBrandList.add(queryMap.get(word));
                }
            }
        }
        for (String word : resProductWordsList) {
            if (queryMap.containsKey(word)) {
                oldProductList.add(queryMap.get(word));
            }
        }

        // queryWords中除运营词典库以外的词汇，若在运营词典库中则归入运营词典库
        List<String> newOthersWordsList = new ArrayList<>();
        // Keeps the query words that appear in none of the three lists.
        for (String word : distinctWordsList) {
            if (!oldBrandList.contains(word) && !oldProductList.contains(word) && !othersList.contains(word)) {
                newOthersWordsList.add(word);
            }
        }

        // withStopWords处理, 去除在其他词中且不在品牌、品类中的词
        List<String> withoutStopWordsList = new ArrayList<>();
        // Drops words that appear only in othersList; a word also counted as a brand or product
        // word stays.
        for (String word : distinctWordsList) {
            if (!othersList.contains(word) || oldBrandList.contains(word) || oldProductList.contains(word)) {
                withoutStopWordsList.add(word);
            }
        }

        //规范化品牌词，如若品类词和品牌词冲突，移动品牌词至品类词
        List<String> finalBrandWordsList = newBrandWordsList;

        //规范化品类词
        List<String> finalProductWordsList = resProductWordsList;
        // finalProductWordsList is the same list object as resProductWordsList. This copy keeps
        // the unsorted order for the output, while the sort below reorders the shared list for the
        // lookup key.
        List<String> finalProductWordsListRes = new ArrayList<>();
        finalProductWordsListRes.addAll(finalProductWordsList);

        //根据查词典获取cidList
        Collections.sort(finalProductWordsList);

        // Sorting makes the category lookup independent of word order: [shoe, baby] and [baby,
        // shoe] both give "baby shoe".
        String cidProductWords = StringUtils.join(finalProductWordsList, " ").trim();

        SearchRequest searchRequest = EsKeywordRelationTool.queryToCidQuery(taichiContext, cidProductWords);
        List<String> cidList = new ArrayList<>();
        //es查询结果
        List<Map<String, Object>> cidResult = EsTool.search(taichiContext, searchRequest);

        // When several hits return, the cid list of the last one is kept; with no hits it stays
        // empty.
        for (Map<String, Object> tmp : cidResult) {
            cidList = (List<String>) MapUtils.getObject(tmp, "cid", new ArrayList<>());
        }

        String distinctWords = StringUtils.join(distinctWordsList, " ").trim();

        SearchRequest movieSearchRequest = EsKeywordRelationTool.queryToMovieQuery(taichiContext, distinctWords);
        List<Map<String, Object>> movieResult = EsTool.search(taichiContext, movieSearchRequest);

        //获取电影标签
        String movieFlag = "false";
        // Any hit at all sets the flag to "true"; it is published as a one-element list.
        if (!movieResult.isEmpty()) {
            movieFlag = "true";
        }

        List<String> movieList = Arrays.asList(movieFlag);

        //重新获取cidSpecial字段，只保留qr改写后的字段
        Map<String, String> cidSpecialNewMap = new HashMap<>();
        List<String> cidSpecialNewList = new ArrayList<>();
        Map<String, String> cidSpecialMap = (Map<String, String>) MapUtils.getObject(preResultMap, "cidSpecialMap", new HashMap<>());
        // Filters on the incoming productWordsList, not the reconciled one. cidSpecialNewList
        // holds the split ids of whichever matching key the HashMap iterates last.
        for (String word : cidSpecialMap.keySet()) {
            if (productWordsList.contains(word)) {
                cidSpecialNewMap.put(word, cidSpecialMap.get(word));
                cidSpecialNewList = Arrays.asList(cidSpecialMap.get(word).split(","));
            }
        }

        //输出品牌词、品类词、其他词、去停用词后的词、类目及电影标签等结果
        result.put("brandWordsList", finalBrandWordsList);
        result.put("productWordsList", finalProductWordsListRes);
        result.put("othersWordsList", newOthersWordsList);
        result.put("withoutStopWordsList", withoutStopWordsList);

        result.put("distinctWordsList", distinctWordsList);
        // The copy and the incoming list are both published and hold the same words.
        result.put("oriDistinctWordsList", oriDistinctWordsList);

        result.put("cidSpecialMap", cidSpecialNewMap);
        result.put("cidSpecialList", cidSpecialNewList);
        result.put("cidList", cidList);
        result.put("movieList", movieList);

        taichiContext.putOperatorParam(output, result);
    }
}
