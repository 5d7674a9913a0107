/*
 * Selects the query grams that match entries from newItemWordInfoTagQuery with argument 3, reading
 * its inputs from the preResultMap written by QueryPreProcessOperator. The original grams come
 * from newQueryWords and the processed grams from lemmaWordResult. Hits for each side are reduced
 * with getDistinctWordsProcess and merged into one list under output, originals first.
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

public class SearchBrandQuery extends CommonOperatorSync {

	private static final Logger log = LoggerFactory.getLogger(SearchBrandQuery.class);
	
	public String output;
	
	public SearchBrandQuery(String output) {
		this.output = output;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		
		taichiContext.getTaichiParam();
		
		// MapUtils.getObject returns the supplied default for a null map or a missing key, so an
		// absent preResultMap leads to the empty-list branch.
		Map<String, Object> preResultMap = (Map<String, Object>)taichiContext.getOperatorParam("preResultMap");
		
		String queryWords = (String)MapUtils.getObject(preResultMap, "newQueryWords", "");
		
		Map<String, String> queryMap = (Map<String, String>)MapUtils.getObject(preResultMap, "lemmaToOriMap", new HashMap<>());

		if(StringUtils.isBlank(queryWords)) {
			taichiContext.putOperatorParamWithEmptyList(output);
			return;
		}
		
		List<String> oriWordsList = Arrays.asList(queryWords.toLowerCase().split(" "));
		
		// Uses the stored lemmaWordResult, which already includes the lemma lookup substitutions,
		// instead of calling lemmaProcess again.
		List<String> typeQueryList = (List<String>)MapUtils.getObject(preResultMap, "lemmaWordResult", new ArrayList<>());
		
		List<String> queryWordsList = QueryReWriteTool.getWordGridProcess(typeQueryList);
    	
    	List<String> oriQueryWordsList = QueryReWriteTool.getWordGridProcess(oriWordsList);
		
		SearchRequest searchBrandRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 3);
		
		SearchRequest oriSearchBrandRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, oriQueryWordsList, 3);
		
		List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchBrandRequest);
		
		List<Map<String, Object>> oriWordResult = EsTool.search(taichiContext, oriSearchBrandRequest);
		
		List<String> brandQueryList = new ArrayList<>();
		
		for(Map<String, Object> tmp : wordResult) {
			brandQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
		}
		
		List<String> oriBrandQueryList = new ArrayList<>();
		
		for(Map<String, Object> tmp : oriWordResult) {
			oriBrandQueryList.add(MapUtils.getString(tmp, "word", "").toLowerCase());
		}
		
		List<String> finalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(brandQueryList, queryWordsList);
		
		List<String> oriFinalQueryWordList = QueryReWriteTool.getDistinctWordsProcess(oriBrandQueryList, oriQueryWordsList);
		
		List<String> finalList = new ArrayList<>();
		
		finalList.addAll(oriFinalQueryWordList);
		
		for(String brandWord : finalQueryWordList) {
			// Unlike the attribute operator, a processed word is added only if lemmaToOriMap knows
			// it, and only when neither it nor its original form is already in the list.
			if(!finalList.contains(brandWord) && queryMap.containsKey(brandWord) && !finalList.contains(queryMap.get(brandWord))) {
				finalList.add(brandWord);
			}
		}
		
		taichiContext.putOperatorParam(output, finalList);
	}
}
