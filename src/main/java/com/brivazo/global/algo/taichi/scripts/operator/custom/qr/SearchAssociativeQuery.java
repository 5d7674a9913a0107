/*
 * Rewrites the preprocessed query word by word using suggestion lookups. Each distinct token is
 * sent to the suggest index with size 1. The top suggestWord replaces the token, and a token with
 * no suggestion is kept as it is. The rebuilt space-joined string is split into a list and stored
 * under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.EsKeywordRelationTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchAssociativeQuery extends CommonOperatorSync {

	private static final Logger log = LoggerFactory.getLogger(SearchAssociativeQuery.class);
	
	
	public String output;
	
	public SearchAssociativeQuery(String output) {
		this.output = output;
	}
	
	
	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		// Requires QueryPreProcessOperator to have published a non-null newQueryWords, because
		// split would otherwise throw.
		String queryWords = (String)taichiContext.getOperatorParam("newQueryWords");
		
		List<String> newQueryList = Arrays.asList(queryWords.split(" "));
		
		// Duplicates are removed while keeping the first occurrence order, so each word is looked
		// up only once.
		newQueryList = newQueryList.stream().distinct().collect(Collectors.toList());
		
		String associativeQueryWords = "";
		
		// Suggestions and kept tokens are joined in token order. If "redd" suggests "red" and
		// "dres" has no suggestion, the result is "red dres".
		for(String singalWord : newQueryList) {
			
			List<Map<String, Object>> associativeWordList = searchAssociativeWordRecPolicy(taichiContext, singalWord, 1);
			String associativeWord = "";
			if(CollectionUtils.isNotEmpty(associativeWordList)) {
				associativeWord = MapUtils.getString(associativeWordList.get(0), "suggestWord");
				if(StringUtils.isEmpty(associativeQueryWords)) {
					associativeQueryWords = associativeWord;
				}else {
					associativeQueryWords = associativeQueryWords + " " + associativeWord;
				}
			} else if(StringUtils.isEmpty(associativeQueryWords)) {
				associativeQueryWords = singalWord;
			} else {
				associativeQueryWords = associativeQueryWords + " " + singalWord;
			}
		}
		
		List<String> associativeQueryWordsList = Arrays.asList(associativeQueryWords.split(" "));
		
		
		taichiContext.putOperatorParam(output, associativeQueryWordsList);
	}
	
    /**
     * One request is issued per token; the size is passed both to the request builder and to
     * searchSuggest.
     */
    private List<Map<String, Object>>searchAssociativeWordRecPolicy(TaichiContext taichiContext, String queryWords, int size) {
    	
    	SearchRequest associativeWordQuery = EsKeywordRelationTool.associativeWordQuery(taichiContext, queryWords, size);
		
		return EsTool.searchSuggest(taichiContext, associativeWordQuery, queryWords, size);
    }
}
