/*
 * Splits the rewritten query from preResultMap on single spaces and stores the tokens under
 * output, keeping their order and any duplicates. A missing query becomes "", which yields a
 * one-element list holding an empty string.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchDistinctQuery extends CommonOperatorSync {

	private static final Logger log = LoggerFactory.getLogger(SearchDistinctQuery.class);
	
	public String output;
	
	public SearchDistinctQuery(String output) {
		this.output = output;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void execute(TaichiContext taichiContext) throws Exception {
		
		Map<String, Object> preResultMap = (Map<String, Object>)taichiContext.getOperatorParam("preResultMap");
		
		String queryWords = (String)MapUtils.getObject(preResultMap, "newQueryWords", "");
		
		List<String> newQueryList = Arrays.asList(queryWords.split(" "));
		
		taichiContext.putOperatorParam(output, newQueryList);
	}
}
