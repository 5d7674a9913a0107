/*
 * Replaces queryWords in the request params with a URL-decoded copy in which Lucene query syntax
 * characters are backslash-escaped.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.net.URLDecoder;

import org.apache.commons.collections4.MapUtils;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对queryWords进行URL解码并转义Lucene查询特殊字符
 */
public class QueryParserOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(QueryParserOperator.class);
    
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A missing queryWords becomes an empty string, which is escaped and written back like any
        // other value.
        String queryWords = MapUtils.getString(taichiParam.getParams(), "queryWords", "");
    
        try {
            queryWords = URLDecoder.decode(queryWords, "utf-8");
            queryWords = QueryParser.escape(queryWords);
        } catch (Exception e) {
            // If decoding fails, the raw value is escaped and written back.
            log.warn("queryWords urldecode fail and queryWords is {}", queryWords, e);
            queryWords = QueryParser.escape(queryWords);
        }
        // This writes into the shared request params, so every operator that reads queryWords
        // after this one sees the escaped value.
        taichiParam.getParams().put("queryWords",queryWords);
    }
}
