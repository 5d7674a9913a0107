/*
 * Normalizes the raw search query and builds the rewrite dictionaries that later query-rewrite
 * operators read. execute decodes queryWords, strips punctuation and splits it into words, then
 * looks up lemma mappings. It builds word grids from the original and lemmatized words and pairs
 * them in queryMap, then fetches special-mapping, category and synonym entries for the lemmatized
 * grids. Matches drive a rewrite of queryWords, fallback synonyms for letter-digit words and a
 * second lemma pass. Results go into the context under the eight output names given to the
 * constructor, plus three fixed paging and field keys.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.QueryReWriteTool;
import com.brivazo.global.algo.taichi.scripts.util.SearchFilterTool;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterQueryPreProcessOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(FilterQueryPreProcessOperator.class);

    /**
     * Fixed context keys under which the two row counts and the returned field list are published.
     */
    public String rowsParamField = "rowsParam";
    public String vipRowsParamField = "vipRowsParam";
    /**
     * Used for both rowsParam and vipRowsParam when the constructor receives null for them.
     */
    public Integer rowsParamDefault = 4;

    public String recallESField = "flFields";

    /**
     * Source fields used when the constructor receives a null flFields array.
     */
    public String[] flFieldsDefault = new String[]{  "tradeItemId", "source",
            "cid", "itemUrl", "title", "algo_special_cate_tag", "noUpdateCount"};

    public Integer rowsParam;
    public Integer vipRowsParam;
    public String[] flFields;

    /**
     * Context keys for the results: V1 rewritten query, V2 synonym map, V3 special map, V4
     * category id list, V5 raw category map, V6 lemma map, V7 lemma-to-original map, V8 lemmatized
     * word list.
     */
    public String outputV1;
    public String outputV2;
    public String outputV3;
    public String outputV4;
    public String outputV5;
    public String outputV6;
    public String outputV7;
    public String outputV8;

    public FilterQueryPreProcessOperator(String outputV1, String outputV2, String outputV3,
            String outputV4, String outputV5, String outputV6, String outputV7, String outputV8,
            Integer rowsParam, Integer vipRowsParam, String[] flFields) {
        this.outputV1 = outputV1;
        this.outputV2 = outputV2;
        this.outputV3 = outputV3;
        this.outputV4 = outputV4;
        this.outputV5 = outputV5;
        this.outputV6 = outputV6;
        this.outputV7 = outputV7;
        this.outputV8 = outputV8;

        this.rowsParam = (rowsParam == null ? this.rowsParamDefault : rowsParam);
        this.vipRowsParam = (vipRowsParam == null ? this.rowsParamDefault : vipRowsParam);
        this.flFields = (flFields == null ? this.flFieldsDefault : flFields);
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        SearchFilterTool.queryFilterProcess(taichiContext);

        // Requires queryWords in the request params as a String. It is lowercased here and again
        // after decoding, because percent-escapes can decode to uppercase letters.
        String queryWords = ((String) taichiParam.getParams().get("queryWords")).toLowerCase();

        try {
            // If decoding throws, the warning is logged and the lowercased string continues
            // undecoded and with its punctuation kept.
            queryWords = URLDecoder.decode(queryWords, "utf-8");
            // Each matched punctuation character, ASCII or full-width, becomes a space, so "a.b"
            // later splits into "a" and "b".
            String regEx = "[\n`~!@#%^*()+=|{}':;',\\[\\]\\\\.<>/?~！@#￥%……*（）——+|{}【】‘；：”“’\"'。，·、？]";
            queryWords = queryWords.replaceAll(regEx, " ").toLowerCase();
        } catch (Exception e) {
            log.warn("queryWords urldecode fail and queryWords is {}", queryWords, e);
        }

        //年龄相关词的标准化
        queryWords = QueryReWriteTool.ageNormalize(taichiParam, queryWords);

        // 分词并去除空白词
        List<String> newQueryDistinctList = new ArrayList<>();
        // Splitting on single spaces yields empty tokens for runs of spaces, and the blank check
        // drops them, so "a  b" gives [a, b]. Duplicate words are kept.
        for(String word: queryWords.split(" ")) {
            if (StringUtils.isNotBlank(word)) {
                newQueryDistinctList.add(word);
            }
        }

        //重组queryWords
        queryWords = StringUtils.join(newQueryDistinctList, " ");

        //上面是简单进行queryWords的标准化，接下来进行字词级别的改写
        //查询对应的词典信息
        SearchRequest searchLemmaRequest = EsKeywordRelationTool.itemWordInfoLemmatizationQuery(
                taichiContext, newQueryDistinctList);

        //es查询结果lemma
        List<Map<String, Object>> lemmaResult = EsTool.search(taichiContext, searchLemmaRequest);

        //新建一个Map存放lemma_word和mapping_word的对应关系
        Map<String, String> lemmaWordMap = new HashMap();
        // When two hits share a word, the later hit overwrites the earlier one; missing fields
        // become empty strings.
        for (Map<String, Object> tmp : lemmaResult) {
            // lemma前的query
            String word = MapUtils.getString(tmp, "word", "").toLowerCase();
            // lemma后的query
            String mapWord = MapUtils.getString(tmp, "mapWord", "").toLowerCase();
            lemmaWordMap.put(word, mapWord);
        }

        //对query进行lemma处理，处理后如果在字典中则修改为mapWord
        List<String> typeQueryList = QueryReWriteTool.lemmaProcess(queryWords);
        // Slot i pairs the lemmatized token with the original token at the same position. A
        // dictionary hit on the original word replaces the lemma with its mapWord; for example, an
        // original "shoes" mapped to "shoe" sets slot i to "shoe".
        for (int i = 0; i < typeQueryList.size(); i++) {
            if (lemmaWordMap.keySet().contains(newQueryDistinctList.get(i))) {
                typeQueryList.set(i, lemmaWordMap.get(newQueryDistinctList.get(i)));
            }
        }

        //对query按照【跨词粒度】切割成多个词串，进而在队列中重新成成多个组合词串
        //原始词串和lemma后的词串都要重组
        List<String> queryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
        List<String> oriQueryWordsList = QueryReWriteTool.getWordGridProcess(newQueryDistinctList);

        //建立lemma后的词串和哪个原始词串对应的Map，即key为lemma后的词串，value为原始词串
        Map<String, String> queryMap = new HashMap<>();

        //两者数量一致时，建立还原后的词串和原词串的对应关系
        if (oriQueryWordsList.size() == queryWordsList.size()) {
            // Grids are paired by position only when both lists have the same length; otherwise
            // queryMap holds only the identity entries added below.
            for (int i = 0; i < oriQueryWordsList.size(); i++) {
                //尚未记录或此前只映射到自身时才写入
                if ((!queryMap.containsKey(queryWordsList.get(i))) ||
                        queryMap.get(queryWordsList.get(i)).equals(queryWordsList.get(i))) {
                    // An existing entry is replaced only while it maps a string to itself. If
                    // "shoe" first maps to "shoe" and later to "shoes", it ends as "shoes"; in the
                    // reverse order "shoes" is kept.
                    queryMap.put(queryWordsList.get(i), oriQueryWordsList.get(i).toLowerCase());
                }
            }
        }

        // 尚未建立映射的原始词串映射到自身
        for (String word : oriQueryWordsList) {
            // Only original grids that are not yet keys are added, so a lemmatized key that is
            // already present keeps its original form.
            if (!queryMap.containsKey(word)) queryMap.put(word, word);
        }

        //查询扩展词、closed-loop、类目推荐相关的词典信息
        SearchRequest searchRequest = EsKeywordRelationTool.itemWordInfoSpecialQuery(
                taichiContext, queryWordsList);
        //es查询结果
        List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchRequest);

        //特殊词表相关
        Map<String, String> productSpecialMap = new HashMap<>();
        Map<String, String> cidSpecialMap = new HashMap<>();

        //同义/相关SynonymMap
        Map<String, List<String>> productSynonymMap = new HashMap<>();

        List<String> productQueryList = new ArrayList<>();

        // 重点关注重点aot词表信息
        Map<String, String> finalSpecialMap = new HashMap<>();
        List<String> finalCidList = new ArrayList<>();
        Map<String, List<String>> finalSynonymMap = new HashMap<>();

        // Every returned word goes into productQueryList; each of the three maps gets an entry
        // only when its field is non-blank or its list is non-empty.
        for (Map<String, Object> tmp : wordResult) {
            String word = MapUtils.getString(tmp, "word", "").toLowerCase();

            String specialWord = MapUtils.getString(tmp, "specialMapping", "").toLowerCase();
            String specialCid = MapUtils.getString(tmp, "specialCid", "").toLowerCase();

            //该query对应的同义相关词列表
            List<String> synonymWordsList = (List<String>) MapUtils.getObject(tmp, "synonymWords",
                    new ArrayList<>());

            //符合条件的tag为query字段
            productQueryList.add(word);

            if (StringUtils.isNotBlank(specialWord)) {
                productSpecialMap.put(word, specialWord);
            }

            if (StringUtils.isNotBlank(specialCid)) {
                cidSpecialMap.put(word, specialCid);
            }

            if (!synonymWordsList.isEmpty()) {
                productSynonymMap.put(word, synonymWordsList);
            }
        }

        // 挑选满足条件的query
        for (String finalWord : productQueryList) {
            //finalWord: query term

            // closed-loop词典里面加上origin query
            if (productSynonymMap.containsKey(finalWord)) {
                // Synonyms are stored under the lemmatized key and also, when the two differ,
                // under its original form from queryMap, so both spellings find them.
                finalSynonymMap.put(finalWord, productSynonymMap.get(finalWord));

                //closed-loop词典里面加上对应的原始词串
                if (!finalWord.equals(queryMap.get(finalWord))) {
                    finalSynonymMap.put(queryMap.get(finalWord),
                            productSynonymMap.get(finalWord));
                }
            }

            // 扩展词表词典里面加上origin query
            if (productSpecialMap.containsKey(finalWord)) {
                // Same double keying as the synonyms: lemmatized key plus its original form when
                // the two differ.
                finalSpecialMap.put(finalWord, productSpecialMap.get(finalWord));

                //扩展词表词典里面加上对应的原始词串
                if (!finalWord.equals(queryMap.get(finalWord))) {
                    finalSpecialMap.put(queryMap.get(finalWord),
                            productSpecialMap.get(finalWord));
                }
            }

            //类目推荐词表词典里面加上origin query
            if (cidSpecialMap.containsKey(finalWord)) {
                //一个query可能对应多个cid信息
                List<String> cidList = Arrays.asList(cidSpecialMap.get(finalWord).split(","));
                // specialCid holds comma-separated ids. finalCidList keeps them in first-seen
                // order without duplicates, so "12,7" followed by "7,3" gives [12, 7, 3].
                for (String cid : cidList) {
                    if (!finalCidList.contains(cid)) {
                        finalCidList.add(cid);
                    }
                }
            }
        }

        //query重写
        if (!finalSpecialMap.isEmpty()) {
            //如果finalSpecialMap不为空，则对原querywords进行改写
            for (String key : finalSpecialMap.keySet()) {
                //如果query命中某个扩展词词表中的term
                if (queryMap.containsKey(key)) {
                    //从词典中获取命中query对应的替换词
                    String replaceValue = finalSpecialMap.get(key);
                    //获取命中term在query中的原始表述形式，q: wo yes xuebu
                    String oriValue = queryMap.get(key);

                    //在queryWords中将oriValue替换为replaceValue, 比如"wo yes xuebu"替换为"woyes学步"
                    queryWords = QueryReWriteTool.getReplace(queryWords, oriValue, replaceValue);
                }
            }
        }

        //处理一些匹配的bad case
        newQueryDistinctList = Arrays.asList(queryWords.split(" "));
        // Runs on the rewritten query. A token for which HasDigit holds and isDigit does not gets
        // its letterDigitNormalize form as its only synonym, replacing any list already stored
        // under that token.
        for (String word : newQueryDistinctList) {
            if (QueryReWriteTool.HasDigit(word) && (!QueryReWriteTool.isDigit(word))) {
                String newWord = QueryReWriteTool.letterDigitNormalize(word);
                List newWordList = new ArrayList();
                newWordList.add(newWord);

                //字母数字混合的词在同义词中进行兜底处理，添加对应的同义词key和value
                finalSynonymMap.put(word, newWordList);
            }
        }

        //上面重写了queryWords, 再次根据词典做lemma转换, 对原词串做lemma标准化
        typeQueryList = QueryReWriteTool.lemmaProcess(queryWords);
        // The dictionary override needs one lemma per split token, because positions are paired by
        // index; otherwise typeQueryList stays as lemmaProcess returned it.
        if (typeQueryList.size() == newQueryDistinctList.size()) {
            for (int i = 0; i < typeQueryList.size(); i++) {
                if (lemmaWordMap.keySet().contains(newQueryDistinctList.get(i))) {
                    typeQueryList.set(i, lemmaWordMap.get(newQueryDistinctList.get(i)));
                }
            }
        }

        //所有需要返回的参数，统一写入operator参数
        taichiContext.putOperatorParam(rowsParamField, rowsParam);
        taichiContext.putOperatorParam(vipRowsParamField, vipRowsParam);
        taichiContext.putOperatorParam(recallESField, flFields);

        // queryWords is now decoded, stripped of punctuation, age-normalized, space-joined and
        // rewritten through the special map.
        taichiContext.putOperatorParam(outputV1, queryWords);
        taichiContext.putOperatorParam(outputV2, finalSynonymMap);
        taichiContext.putOperatorParam(outputV3, finalSpecialMap);
        taichiContext.putOperatorParam(outputV4, finalCidList);

        // Unlike finalCidList, this is the unfiltered map from each dictionary word to its
        // comma-separated ids.
        taichiContext.putOperatorParam(outputV5, cidSpecialMap);
        taichiContext.putOperatorParam(outputV6, lemmaWordMap);
        taichiContext.putOperatorParam(outputV7, queryMap);
        taichiContext.putOperatorParam(outputV8, typeQueryList);
    }
}
