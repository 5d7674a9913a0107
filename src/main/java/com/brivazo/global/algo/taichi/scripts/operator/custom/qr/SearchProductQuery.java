/*
 * Picks the product phrase of the query. It first cuts the query at the first "for" or "with" and
 * maps each token to its lemma. It then searches the candidate phrases with tag argument 1 and
 * ranks the hits by the candidate map's integer value. "kit" and "set" are dropped while other
 * hits remain, and any phrase sharing a token with a higher-ranked pick is skipped. When several
 * phrases survive, a second lookup over their combinations chooses one. Three outputs are written:
 * the chosen phrase list, every lowercased hit, and a map from each hit to its "sameCidWords".
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchProductQuery extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchProductQuery.class);
    public String productWordsList;
    public String productAllList;
    public String sameProductMapRes;

    public SearchProductQuery(String outputV1,String outputV2,String outputV3) {
        this.productWordsList = outputV1;
        this.productAllList = outputV2;
        this.sameProductMapRes = outputV3;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        taichiContext.getTaichiParam();
        Map<String, Object> preResultMap = (Map<String, Object>) taichiContext.getOperatorParam("preResultMap");
        String newQueryWords = (String) MapUtils.getObject(preResultMap,"newQueryWords","");
        Map<String, String> oriToLemmaMap = (Map<String, String>) MapUtils.getObject(preResultMap, "oriToLemmaMap", new HashMap<>());

        // On a blank query only the first two outputs are set; sameProductMapRes is not written on
        // this path.
        if(StringUtils.isBlank(newQueryWords)){
            taichiContext.putOperatorParamWithEmptyList(productWordsList);
            taichiContext.putOperatorParamWithEmptyList(productAllList);
            return;
        }

        List<String> newQueryWordsList = Arrays.asList(newQueryWords.split(" "));
        List<String> preList = Arrays.asList("for with".split(" "));
        // num counts the tokens before the first "for"/"with". For "case for phone", num is 1 and
        // only ["case"] is kept. The match trims each token but is case-sensitive, so "For" does
        // not cut.
        int num = 0;
        boolean flag = false;
        for (String word : newQueryWordsList ){
            if (preList.contains(word.trim())){
                flag = true;
                break;
            }
            num++;
        }

        if (flag == true){
            // If "for" is the first token, num is 0. The list becomes empty, and the split below
            // yields a single empty token.
            newQueryWordsList = newQueryWordsList.subList(0,num);
        }

        String queryWords = StringUtils.join(newQueryWordsList," ");
        // Lowercasing happens only after the cut, so the preposition test above sees the original
        // case.
        List<String> oriWordsList = Arrays.asList(queryWords.toLowerCase().split(" "));
        List<String> newWordsList = new ArrayList<>();

        // A token without an oriToLemmaMap entry passes through unchanged, and token order is
        // preserved.
        for(String word : oriWordsList){
            if (oriToLemmaMap.containsKey(word)){
                newWordsList.add(oriToLemmaMap.get(word));
            }else{
                newWordsList.add(word);
            }
        }

        // Only the keys are searched; the integer values are reused later as ranking scores.
        Map<String,Integer> candidateWordMap = QueryReWriteTool.getValidProductWordGridProcess(newWordsList);
        List<String> queryWordsList = new ArrayList<>();
        queryWordsList.addAll(candidateWordMap.keySet());
        SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(
                taichiContext, queryWordsList, 1);
        List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
        List<String> productQueryList = new ArrayList<>();
        Map<String,List<String>> sameProductMap = new HashMap<>();
        // A duplicate hit word overwrites its earlier sameProductMap entry but appears twice in
        // productQueryList.
        for (Map<String, Object> tmp : wordResult) {
            productQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
            sameProductMap.put(MapUtils.getString(tmp, "word", "").toLowerCase(),(List<String>) MapUtils.getObject(tmp,"sameCidWords",new ArrayList<>()));
        }
        List<String> finalQueryWordList = new ArrayList<>();
        Map<String,Integer> finalQueryWordMap = new HashMap<>();
        for(String word: productQueryList){
            if(StringUtils.isNotBlank(word)){
                // A hit that is not among the candidates scores 0. Blank hit words are excluded
                // from ranking but remain in productQueryList.
                int ind = MapUtils.getInteger(candidateWordMap,word,0);
                finalQueryWordMap.put(word,ind);
            }
        }

        Map<String,Integer> result = new LinkedHashMap<>();
        List<String> noProductList = Arrays.asList("kit","set");
        // The sort is by score, descending, into a LinkedHashMap that keeps that order. Ties keep
        // the HashMap's iteration order because the stream sort is stable.
        finalQueryWordMap.entrySet().stream().sorted(Map.Entry.<String,Integer>comparingByValue().reversed()).forEachOrdered(e -> result.put(e.getKey(), e.getValue()));
        Integer mapNum = 1;
        List<String> resultList = new ArrayList<>();
        for (String word : result.keySet()){
            // mapNum allows at most size-1 skips, so at least one word always survives. With
            // {"kit":3,"set":2}, "kit" is skipped (1 < 2) and "set" is kept (2 < 2 fails).
            if (noProductList.contains(word) && mapNum < result.keySet().size()){
                mapNum++;
                continue;
            }else{
                resultList.add(word);
            }
        }
        // finalWords is padded with spaces on both sides so " cur " matches whole tokens only. For
        // example, after "phone case" is picked, "case" is rejected, but "cases" is not.
        String finalWords = " ";
        List<String> finalList = new ArrayList<>();

        for (String word : resultList){
            boolean tmpFlag = true;
            for (String cur : word.split(" ")){
                if (finalWords.contains(" " + cur + " ")){
                    tmpFlag = false;
                    break;
                }
            }
            if (tmpFlag){
                finalList.add(word);
                finalWords = finalWords + word + " ";
            }
        }

        // With two or more phrases, the order of awaitList decides priority: the first combination
        // the search also returns wins.
        if (finalList.size() > 1){
            List<String> awaitList = QueryReWriteTool.getCombinationList(finalList);
            SearchRequest searchNewProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(
                    taichiContext, awaitList, 1);
            List<Map<String, Object>> wordNewResult = EsTool.search(taichiContext, searchNewProductRequest);
            List<String> resList = new ArrayList<>();
            for (Map<String, Object> tmp : wordNewResult) {
                resList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
            }
            String resWord = "";
            for (String word : awaitList){
                if (resList.contains(word)){
                    resWord = word;
                    break;
                }
            }
            // If no combination is confirmed by the search, the top-ranked single phrase is used
            // instead.
            if (StringUtils.isBlank(resWord)){
                resWord = finalList.get(0);
            }
            finalQueryWordList.add(resWord);
        }else{
            finalQueryWordList.addAll(finalList);
        }
        taichiContext.putOperatorParam(productWordsList, finalQueryWordList);
        // productAllList receives every raw hit, including blanks and duplicates, not the filtered
        // selection.
        taichiContext.putOperatorParam(productAllList, productQueryList);
        taichiContext.putOperatorParam(sameProductMapRes,sameProductMap);
    }
}
