/*
 * Recommends product tag phrases for a query. execute strips punctuation from the decoded query
 * and recalls candidate phrases through EsKeywordRelationTool.productTagQuery, passing the user's
 * history. It narrows the candidates with CollectionTool.randomPick to rows × 5. A phrase is kept
 * only if it has at most 50 characters and each of its space-separated words is in the vocabulary
 * that filterWords derives from term vectors. Kept phrases become maps with type 2, display and
 * term, and the first rows of them are stored under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchProductTagRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchProductTagRecPolicy.class);

    public String output;

    public SearchProductTagRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam =taichiContext.getTaichiParam();

        String queryWords = "";

        if (taichiParam.getParams().containsKey("queryWords")) {
            queryWords = ((String)taichiParam.getParams().get("queryWords")).toLowerCase();
        }

        // queryWords做urlDecode以及去除标点
        try {
            queryWords = URLDecoder.decode(queryWords, "utf-8");
            // Each listed ASCII or full-width punctuation mark, and newline, becomes a space, so
            // "red,shoes!" turns into "red shoes ".
            String regEx="[\n`~!@#$%^*()+=|{}':;',\\[\\]\\\\.<>/?~！@#￥%……*（）——+|{}【】‘；：”“’\"'。，·、？]";
            queryWords = queryWords.replaceAll(regEx," ");
        } catch (Exception e) {
            // If decoding throws, the replacement is skipped and the lowercased raw value is used.
            log.warn("queryWords urldecode fail and queryWords is {}", queryWords, e);
        }


        int size = taichiContext.getTaichiParam().getRows();
        List<String> historyKeyWords = CacheTool.getHistoryItemId(taichiContext);

        SearchRequest productTagQuery = EsKeywordRelationTool.productTagQuery(taichiContext, historyKeyWords, queryWords);
        List<Map<String, Object>> recallList = EsTool.search(taichiContext, productTagQuery);
        // The count passed is rows × 5, e.g. 50 for rows 10. This leaves room for phrases rejected
        // by the word check below.
        List<Map<String, Object>> randomPickList = CollectionTool.randomPick(recallList, size * 5);

        // A hit without a query field becomes the empty string.
        List<String> originalWords = randomPickList.stream().map(x ->x.getOrDefault("query","").toString()).collect(Collectors.toList());
        List<Map<String, Object>> resultList = new ArrayList<>();

        // One term vector request covers all candidates at once rather than one request per
        // phrase.
        List<String> finalWords = filterWords(taichiContext, originalWords);
        for(String word :originalWords){
            String[] singalWords = word.split(" ");
            // Phrases longer than 50 characters are dropped before their words are checked.
            if (word.length()>50) {
                continue;
            }

            int inValidFlag = 0;
            for (String singalWord: singalWords) {
                // A single word missing from the vocabulary rejects the whole phrase. finalWords
                // is a List, so each check is a linear scan.
                if (!finalWords.contains(singalWord)) {
                    inValidFlag = 1;
                    break;
                }
            }

            // Only phrases whose words all passed reach the result, in their recall order.
            if (inValidFlag == 0) {
                Map<String, Object> attributeMap = new HashMap<>();
                attributeMap.put("type", 2);
                attributeMap.put("display", word);
                attributeMap.put("term", word);
                resultList.add(attributeMap);
            }
        }

        // The stored list is a subList view capped at rows.
        taichiContext.putOperatorParam(output, resultList.subList(0, Math.min(size, resultList.size())));
    }

    /**
     * Joins all phrases with spaces and splits that text on single spaces. Each returned term is
     * mapped back to the word at its first token's position and kept when its docFreq exceeds 1.
     * The result holds each such word once. Empty input returns an empty list without a request.
     */
    public List<String> filterWords(TaichiContext taichiContext, List<String> originalWords) {
        if (CollectionUtils.isEmpty(originalWords)) return new ArrayList<>();

        String titleStr = StringUtils.join(originalWords, " ");
        List<String> singalWordsList = Arrays.asList(titleStr.split(" "));

        TermVectorsRequest titleAndCidTermVectorQuery = EsItemSearchTool.titleAndCidTermVectorQuery(taichiContext, titleStr);
        List<TermVectorsResponse.TermVector> termVectorsList = EsTool.termVector(taichiContext, titleAndCidTermVectorQuery);

        Set<String> result = new HashSet<>();
        for (TermVectorsResponse.TermVector termVectors : termVectorsList) {
            List<TermVectorsResponse.TermVector.Term> terms = termVectors.getTerms();
            for (TermVectorsResponse.TermVector.Term term : terms) {
                // Relies on the analyzer positions matching the space-split indices. For "red shoe
                // blue hat", a term at position 2 with docFreq 5 adds "blue". The bound check
                // skips positions past the end of the list.
                Integer position = term.getTokens().get(0).getPosition();
                Integer docFreq = term.getDocFreq();
                // Terms with a null docFreq or a docFreq of 1 are left out.
                if (position < singalWordsList.size() && docFreq != null && docFreq > 1) {
                    result.add(singalWordsList.get(position));
                }
            }
        }

        return new ArrayList<>(result);
    }
}
