/*
 * Normalises the raw search query and builds the lookup tables that the other query operators read
 * from the shared TaichiContext. The query is lowercased, URL-decoded, cleaned, corrected,
 * age-normalised and split on spaces. Two Elasticsearch lookups follow: one yields per-word
 * mappings applied to the lemmaProcess output, the other yields special mappings, category ids and
 * synonyms for each gram. Special mappings are then substituted into the query text, and the grams
 * and mapping tables are rebuilt from the rewritten text. The results go into one map under
 * outputV1, and some keys are also published directly.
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

public class QueryPreProcessOperator extends CommonOperatorSync {

	private static final Logger log = LoggerFactory.getLogger(QueryPreProcessOperator.class);
	
	/**
	 * Names of operator params written at the end of execute; the values come from the constructor
	 * arguments or their defaults.
	 */
	public String rowsParamField = "rowsParam";
	public String rowsNumField = "rowsNum";
	public String vipRowsParamField = "vipRowsParam";
	public Integer rowsParamDefault = 10;
	
	public String recallESField = "flFields";
	public String[] flFieldsDefault = {"tradeItemId", "source", "algo_update_product", "algo_special_cate_tag", "clip_imageFeatures", "clip_titleFeatures", "title", "cFav", "belongsRankCnt", "discountPrice"};
	
	public Integer rowsParam;
	public Integer vipRowsParam;
	public String[] flFields;
	public String outputV1;
	
	/**
	 * A null argument falls back to the default, so rowsParam and vipRowsParam are never null
	 * afterwards. A null flFields shares the flFieldsDefault array instance rather than a copy.
	 */
	public QueryPreProcessOperator(String outputV1, Integer rowsParam, Integer vipRowsParam, String[] flFields) {
		this.outputV1 = outputV1;
		this.rowsParam = rowsParam == null ? rowsParamDefault : rowsParam; 
		this.vipRowsParam = vipRowsParam == null ? rowsParamDefault : vipRowsParam;
		this.flFields = flFields == null ? flFieldsDefault : flFields;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		
		TaichiParam taichiParam = taichiContext.getTaichiParam();
		
		// Runs on the same context before queryWords is read from the params.
		SearchFilterTool.queryFilterProcess(taichiContext);
		
		String queryWords = "";
		// A missing key leaves the query empty; a present key must map to a String.
		if(taichiParam.getParams().containsKey("queryWords")) {
			queryWords = ((String)taichiParam.getParams().get("queryWords")).toLowerCase();
		}
		
		try {
			// Decoding runs after lowercasing. If decoding throws, the lowercased undecoded text
			// is kept and processing continues.
			queryWords = URLDecoder.decode(queryWords, "utf-8");
		} catch(Exception e) {
			log.warn("queryWords urldecode fail and queryWords is {}", queryWords ,e);
		}
		
		queryWords = QueryReWriteTool.algoTitleCleaner(queryWords);
		
		// The params receive the cleaned query before error correction and age normalisation, so
		// they never hold the later rewrites.
		taichiParam.getParams().put("queryWords", queryWords);
		
		//错别字纠错
		queryWords = QueryReWriteTool.errorCorrection(taichiContext, queryWords);
		
		queryWords = QueryReWriteTool.ageNormalize(taichiParam, queryWords);
		
		List<String> newQueryDistinctList = new ArrayList<>();
		// Splitting on a single space yields empty tokens for repeated spaces; isNotBlank drops
		// them, so "red  dress " becomes [red, dress]. Despite its name, the list keeps
		// duplicates.
		for(String word : queryWords.split(" ")) {
			if(StringUtils.isNotBlank(word)) {
				newQueryDistinctList.add(word);
			}
		}
		
		queryWords = StringUtils.join(newQueryDistinctList, " ");
		
		//词干提取
		SearchRequest searchLemmaRequest = EsKeywordRelationTool.itemWordInfoLemmatizationQuery(taichiContext, newQueryDistinctList);
		
		List<Map<String, Object>> lemmaResult = EsTool.search(taichiContext, searchLemmaRequest);
		
		Map<String, String> lemmaWordMap = new HashMap<>();
		// Later hits for the same word overwrite earlier ones.
		for(Map<String, Object> tmp : lemmaResult) {
			String word = MapUtils.getString(tmp, "word", "").toLowerCase();
			String mapWord = MapUtils.getString(tmp, "mapWord", "").toLowerCase();
			lemmaWordMap.put(word, mapWord);
		}
		
		List<String> typeQueryList = QueryReWriteTool.lemmaProcess(queryWords);
    	
    	// Words from the lemma lookup replace entries only when lemmaProcess returns one entry per
    	// token, so that index i refers to the same word in both lists. Otherwise the lemmaProcess
    	// output is used unchanged.
    	if(typeQueryList.size() == newQueryDistinctList.size()) {
    		for(int i = 0; i < typeQueryList.size(); i++) {
    			if(lemmaWordMap.keySet().contains(newQueryDistinctList.get(i))) {
    				typeQueryList.set(i, lemmaWordMap.get(newQueryDistinctList.get(i)));
    			}
    		}
    	}
		
		List<String> queryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
    	
    	List<String> oriQueryWordsList = QueryReWriteTool.getWordGridProcess(newQueryDistinctList);
    	
    	// queryMap maps each processed gram to its original gram. allQueryWordsList interleaves
    	// original and processed grams for the ES lookup, and may repeat words.
    	Map<String, String> queryMap = new HashMap<>();
    	List<String> allQueryWordsList = new ArrayList<>();
    	
    	if(oriQueryWordsList.size() == queryWordsList.size()) {
    		for(int i = 0; i < oriQueryWordsList.size(); i++) {
    			allQueryWordsList.add(oriQueryWordsList.get(i));
    			allQueryWordsList.add(queryWordsList.get(i));
    			// The first original seen for a processed gram is kept, unless the earlier entry
    			// mapped the gram to itself. With originals [dress, dresses] and processed [dress,
    			// dress], dress->dress is written first and then replaced by dress->dresses. In
    			// the reverse order, dress->dresses is kept.
    			if(!queryMap.containsKey(queryWordsList.get(i)) || queryMap.get(queryWordsList.get(i)).equals(queryWordsList.get(i))) {
    				queryMap.put(queryWordsList.get(i), oriQueryWordsList.get(i));
    			}
    		}
    	}
    	
    	// Adds identity entries so that lookups by an original gram succeed. When the gram lists
    	// differ in size, queryMap holds only these entries and allQueryWordsList stays empty.
    	for(String word : oriQueryWordsList) {
    		if(!queryMap.containsKey(word)) {
    			queryMap.put(word, word);
    		}
    	}
    	
		SearchRequest searchRequest = EsKeywordRelationTool.itemWordInfoSpecialQuery(taichiContext, allQueryWordsList);
		
		List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchRequest);
		
		Map<String, String> productSpecialMap = new HashMap<>();
		Map<String, String> cidSpecialMap = new HashMap<>();
		Map<String, List<String>> productSynonymMap = new HashMap<>();
		List<String> productQueryList = new ArrayList<>();
		Map<String, String> finalSpecialMap = new HashMap<>();
		List<String> finalCidList = new ArrayList<>();
		Map<String, List<String>> finalSynonymMap = new HashMap<>();
		//根据ES查询回的结果挑选被使用的词
		for(Map<String, Object> tmp : wordResult) {
			String word = MapUtils.getString(tmp, "word", "").toLowerCase();
			String specialWord = MapUtils.getString(tmp, "specialMapping", "").toLowerCase();
			String specialCid = MapUtils.getString(tmp, "specialCid", "").toLowerCase();
			List<String> synonymWordsList = (List<String>) MapUtils.getObject(tmp, "synonymWords", new ArrayList<>());
			productQueryList.add(word);
			if(StringUtils.isNotBlank(specialWord)) {
				productSpecialMap.put(word, specialWord);
			}
			if(StringUtils.isNotBlank(specialCid)) {
				cidSpecialMap.put(word, specialCid);
			}
			if(!synonymWordsList.isEmpty()) {
				productSynonymMap.put(word, synonymWordsList);
			}
		}
		
		Map<String, List<String>> allSynonymMap = new HashMap<>();
		//查询同义词（都查，放后面过滤）
		if(!productSynonymMap.keySet().isEmpty()) {
			// Only words returned by getDistinctWordsProcess that also carry synonyms are kept.
			List<String> productSynonymList = QueryReWriteTool.getDistinctWordsProcess(new ArrayList<String>(productSynonymMap.keySet()), allQueryWordsList);		
			for(String word : productSynonymList) {
				if(StringUtils.isNotBlank(word) && productSynonymMap.containsKey(word)) {
					allSynonymMap.put(word, productSynonymMap.get(word));
				}
			}
		}
		
		// productQueryList holds the words in Elasticsearch hit order.
		//挑选所使用的同义词
		for(String finalWord : productQueryList) {
			if(allSynonymMap.containsKey(finalWord)) {
				finalSynonymMap.put(finalWord, allSynonymMap.get(finalWord));
				// Registers the synonyms under the original form as well, when the hit matched a
				// processed gram that maps to a different original.
				if(queryMap.containsKey(finalWord) && !finalWord.equals(queryMap.get(finalWord))) {//原词泛化处理
					finalSynonymMap.put(queryMap.get(finalWord), allSynonymMap.get(finalWord));
				}
			}
			if(productSpecialMap.containsKey(finalWord)) {
				// The key is the original form of the hit word. It is null when the hit word is
				// not in queryMap, and such an entry is then skipped by the containsKey check
				// below.
				finalSpecialMap.put(queryMap.get(finalWord), productSpecialMap.get(finalWord));
			}
		}
		
		// Replaces the queryMap value of each key in queryWords with its special mapping. HashMap
		// iteration means the order of replacements is unspecified when several apply.
		if(!finalSpecialMap.isEmpty()) {
			for(String key : finalSpecialMap.keySet()) {
				if(queryMap.containsKey(key)) {
					String replaceValue = finalSpecialMap.get(key);
					String oriValue = queryMap.get(key);
					queryWords = QueryReWriteTool.getReplace(queryWords, oriValue, replaceValue);
				}
			}
		}
		
		// The rewritten query is split again; this list is fixed-size.
		newQueryDistinctList = Arrays.asList(queryWords.split(" "));
		
		for(String word : newQueryDistinctList) {	
			//query 字母与数字气促 标准化
			if(QueryReWriteTool.HasDigit(word) && !QueryReWriteTool.isDigit(word)) { //存在字母数字交集
				String newWord = QueryReWriteTool.letterDigitNormalize(word);
				List<String> newWordList = new ArrayList<>();
				newWordList.add(newWord);
				if(finalSynonymMap.containsKey(word)) {
					newWordList.addAll(finalSynonymMap.get(word));
				}
				finalSynonymMap.put(word, newWordList);
			}
		}
		
		// Recomputed on the rewritten query but reusing lemmaWordMap from the first lookup. A word
		// introduced by a special mapping is therefore substituted only if that first lookup
		// returned it.
		typeQueryList = QueryReWriteTool.lemmaProcess(queryWords);
    	
    	if(typeQueryList.size() == newQueryDistinctList.size()) {
    		for(int i = 0; i < typeQueryList.size(); i++) {
    			if(lemmaWordMap.keySet().contains(newQueryDistinctList.get(i))) {
    				typeQueryList.set(i, lemmaWordMap.get(newQueryDistinctList.get(i)));
    			}
    		}
    	}
		
		List<String> newQueryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
    	
    	List<String> newOriQueryWordsList = QueryReWriteTool.getWordGridProcess(newQueryDistinctList);
    	
    	// lemmaToOriMap uses the same first-original-wins rule as queryMap. oriToLemmaMap keeps
    	// the last processed gram written for an original. Original grams are lowercased on both
    	// maps.
    	Map<String, String> lemmaToOriMap = new HashMap<>();
    	Map<String, String> oriToLemmaMap = new HashMap<>();
    	
    	if(newOriQueryWordsList.size() == newQueryWordsList.size()) {
    		for(int i = 0; i < newOriQueryWordsList.size(); i++) {
    			oriToLemmaMap.put(newOriQueryWordsList.get(i).toLowerCase(), newQueryWordsList.get(i));
    			if(!lemmaToOriMap.containsKey(newQueryWordsList.get(i)) || lemmaToOriMap.get(newQueryWordsList.get(i)).equals(newQueryWordsList.get(i))) {
    				lemmaToOriMap.put(newQueryWordsList.get(i), newOriQueryWordsList.get(i).toLowerCase());
    			}
    		}
    	}
    	
    	for(String word : newOriQueryWordsList) {
    		if(!lemmaToOriMap.containsKey(word)) {
    			lemmaToOriMap.put(word, word);
    		}
    	}
		
		// SearchBrandQuery and SearchDistinctQuery read newQueryWords, lemmaToOriMap and
		// lemmaWordResult from a param named preResultMap.
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("newQueryWords", queryWords);
		resultMap.put("synonymWordsMap", finalSynonymMap);
		resultMap.put("productSpecialMap", finalSpecialMap);
		resultMap.put("cidSpecialList", finalCidList);
		resultMap.put("cidSpecialMap", cidSpecialMap);
		resultMap.put("lemmaWordMap", lemmaWordMap);
		resultMap.put("lemmaToOriMap", lemmaToOriMap);
		resultMap.put("oriToLemmaMap", oriToLemmaMap);
		resultMap.put("lemmaWordResult", typeQueryList);
		
		// The row count is fixed at 20 and does not depend on the constructor arguments.
		taichiContext.putOperatorParam(rowsNumField, 20);
		
		taichiContext.putOperatorParam(rowsParamField, rowsParam);
		
		taichiContext.putOperatorParam(vipRowsParamField, vipRowsParam);
		
		taichiContext.putOperatorParam(recallESField, flFields);
		
		taichiContext.putOperatorParam(outputV1, resultMap);
		
		// Published directly as well, because SearchAssociativeQuery and SearchAttributeQuery read
		// newQueryWords from the context rather than from the result map.
		taichiContext.putOperatorParam("newQueryWords", queryWords);
		taichiContext.putOperatorParam("synonymWordsMap", finalSynonymMap);
		taichiContext.putOperatorParam("cidSpecialList", finalCidList);
	}
}
