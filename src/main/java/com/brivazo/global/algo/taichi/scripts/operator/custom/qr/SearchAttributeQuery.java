/*
 * Selects the query grams that match tag entries, using the original grams and the grams built
 * from lemmaProcess output. Both gram lists go through itemWordInfoTagQuery with argument 2, and
 * each hit list is reduced with getDistinctWordsProcess. Original matches come first; processed
 * matches are appended only when neither they nor their original form is already present. Tokens
 * containing digits are then appended.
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
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAttributeQuery extends CommonOperatorSync {

	private static final Logger log = LoggerFactory.getLogger(SearchAttributeQuery.class);
	
	public String output;
	
	public SearchAttributeQuery(String output) {
		this.output = output;
	}

	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		
		taichiContext.getTaichiParam();
		
		String queryWords = (String)taichiContext.getOperatorParam("newQueryWords");

		// A blank or missing query yields an empty list under output without any ES call.
		if(StringUtils.isBlank(queryWords)) {
			taichiContext.putOperatorParamWithEmptyList(output);
			return;
		}
		
		List<String> typeQueryList = QueryReWriteTool.lemmaProcess(queryWords);
    	
    	List<String> queryList = Arrays.asList(queryWords.toLowerCase().split(" "));
    	
		List<String> queryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
    	
    	List<String> oriQueryWordsList = QueryReWriteTool.getWordGridProcess(queryList);
    	
    	Map<String, String> queryMap = new HashMap<>();
    	
    	// Maps each processed gram to an original gram, preferring a differing original over an
    	// identity mapping; the map is left empty when the two gram lists differ in size.
    	if(oriQueryWordsList.size() == queryWordsList.size()) {
    		for(int i = 0; i < oriQueryWordsList.size(); i++) {
    			if(!queryMap.containsKey(queryWordsList.get(i)) || queryMap.get(queryWordsList.get(i)).equals(queryWordsList.get(i))) {
    				queryMap.put(queryWordsList.get(i), oriQueryWordsList.get(i));
    			}
    		}
    	}
		
		SearchRequest searchAttributeRequest = EsKeywordRelationTool.itemWordInfoTagQuery(taichiContext, queryWordsList, 2);
		
		SearchRequest oriSearchAttributeRequest = EsKeywordRelationTool.itemWordInfoTagQuery(taichiContext, oriQueryWordsList, 2);
		
		List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchAttributeRequest);
		
		List<Map<String, Object>> oriWordResult = EsTool.search(taichiContext, oriSearchAttributeRequest);
		
		List<String> attributeQueryList = new ArrayList<>();
		
		for(Map<String, Object> tmp : wordResult) {
			attributeQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
		}
		
		List<String> oriAttributeQueryList = new ArrayList<>();
		
		for(Map<String, Object> tmp : oriWordResult) {
			oriAttributeQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
		}
		
		List<String> finalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(attributeQueryList, queryWordsList);
		
		List<String> oriFinalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(oriAttributeQueryList, oriQueryWordsList);
		
		List<String> finalList = new ArrayList<>();
		
		finalList.addAll(oriFinalQueryWordList);
		
		// queryMap.get returns null for words it lacks, so the second check then passes and only
		// exact duplicates are excluded.
		for(String attWord : finalQueryWordList) {
			if(!finalList.contains(attWord) && !finalList.contains(queryMap.get(attWord))) {
				finalList.add(attWord);
			}
		}
		
		String finalQueryWord = StringUtils.join(finalList, " ");
		
		// The check is a substring test on the joined string. A digit token such as "13" is not
		// added when "iphone13" is already present, and a token is added twice if typeQueryList
		// repeats it and it appears nowhere else.
		for(String word : typeQueryList) {
			if(QueryReWriteTool.HasDigit(word) && !finalQueryWord.contains(word)) {
				finalQueryWord += " " + word;
				finalList.add(word);
			}
		}
		
		taichiContext.putOperatorParam(output, finalList);
	}
}
