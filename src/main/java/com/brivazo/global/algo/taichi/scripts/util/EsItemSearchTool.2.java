package com.brivazo.global.algo.taichi.scripts.util;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.ScriptSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds Elasticsearch search requests for item search.
 */
public class EsItemSearchTool {
    private static final Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);

    /**
     * Builds a random sample of items that excludes the given ids and offline items (status 2),
     * with a tag condition that applies only before a fixed expiry time.
     */
    public static SearchRequest homeSpecialWeightQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int size = taichiParam.getRows();
        //配置中国风标签权重的过期时间
        long business_end_time_millis = 1651334400000l;
        //中国风标签的商品权重加成
        QueryBuilder brandWeighted = QueryBuilders.termQuery("brand_business_tag", 1);
        QueryBuilder itemWeighted = QueryBuilders.termQuery("business_tag", 1);
        //传过来的商品id去掉
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        //下线商品的去掉
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        // Both exclusions are mustNot clauses, so they never affect scoring, only which items are
        // returned.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().mustNot(excludeQueryV1).mustNot(excludeQueryV2);
        long current_time = System.currentTimeMillis();
        //标签过期时间判断
        if (current_time < business_end_time_millis) {
            // The should clauses plus minimumShouldMatch(1) make the tag a hard requirement while
            // the window is open: only items with brand_business_tag or business_tag equal to 1
            // are returned. After the expiry time no tag condition is added at all.
            finalQuery.should(brandWeighted).should(itemWeighted).minimumShouldMatch(1);
        }
        // Sorting by Math.random() gives a new order on every request, so with from(0) each call
        // returns a different random sample rather than a stable page.
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(finalQuery)
                .sort(sortBuilder)
                .from(0)
                .size(size)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        // All builders in this class query the item_search index.
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * homeWeightQuery
     *
     * @param taichiContext 请求上下文
     * @param filterItemIds 时间段内下发商品以及榜单商品
     * @return
     */
    public static SearchRequest homeWeightQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int size = taichiParam.getRows();
        // A missing "source" param falls back to -1, which takes the random siteMarks branch
        // below.
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);

        QueryBuilder filterWeighted = QueryBuilders.rangeQuery("adminWeight").gt(0);
        QueryBuilder siteWeighted = QueryBuilders.matchQuery("siteMarks", "1");
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().mustNot(excludeQueryV1).mustNot(excludeQueryV2);

        // 商详风格召回结果
        boolean flag = (boolean) taichiContext.getOperatorParam("styleFlag");
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");

            // An empty list adds no restriction on sCids; likewise for the source tags below.
            if (!sCidList.isEmpty()) {
                QueryBuilder sCidQuery = QueryBuilders.termsQuery("sCids", sCidList);
                finalQuery.must(sCidQuery);
            }
            if (!sourceTagList.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", sourceTagList);
                finalQuery.must(sourceQuery);
            }
        }
        //商详同专辑入口召回结果
        boolean albumFlag = (boolean) taichiContext.getOperatorParam("albumFlag");
        if (albumFlag) {
            List<String> relatedSourceIds = (List<String>) taichiContext.getOperatorParam("relatedSourceIds");
            if (!relatedSourceIds.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", relatedSourceIds);
                finalQuery.must(sourceQuery);
            }
        }
        SearchSourceBuilder sourceBuilder;
        // With an explicit source, only items with adminWeight > 0 are kept and ranked by
        // adminWeight. Otherwise items with siteMarks 1 are sampled in random order.
        if (source > 0) {

            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
            finalQuery.filter(filterWeighted);
            //筛选器
            Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
            if (null != filterMap && filterMap.size() >= 1) {
                // filterSplit returns the query that is used from here on, so its result must
                // replace finalQuery.
                finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
            }
            sourceBuilder = SearchSourceBuilder
                    .searchSource()
                    .query(finalQuery)
                    .sort("adminWeight", SortOrder.DESC)
                    .from(0)
                    .size(size)
                    .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        } else {
            finalQuery.filter(siteWeighted);
            Script script = new Script("Math.random()");
            ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
            sourceBuilder = SearchSourceBuilder
                    .searchSource()
                    .query(finalQuery)
                    .sort(sortBuilder)
                    .from(0)
                    .size(size)
                    .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        }
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest homeTopQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        taichiParam.getRows();
        // 过滤已下发的
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        // 过滤下线商品
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().mustNot(excludeQueryV1).mustNot(excludeQueryV2);
        // 商详置顶召回结果
        List<String> topItemIds = (List<String>) taichiContext.getOperatorParam("topItemIds");
        // An empty list adds no restriction, but the size below is then 0, so no hits come back.
        if (!topItemIds.isEmpty()) {
            QueryBuilder sourceQuery = QueryBuilders.termsQuery("tradeItemId", topItemIds);
            finalQuery.must(sourceQuery);
        }
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder
                .searchSource()
                .query(finalQuery)
                .sort(sortBuilder)
                .from(0)
                .size(topItemIds.size())
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * searchSiteWeightQuery
     *
     * @param taichiContext 请求上下文
     * @param filterItemIds 时间段内下发商品以及榜单商品
     * @return
     */
    public static SearchRequest searchSiteWeightQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Fixed at 100 regardless of the rows requested.
        int size = 100;//item_search检索出来的itemid一页100个
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        QueryBuilder filterWeighted = QueryBuilders.rangeQuery("adminWeight").gt(0);
        QueryBuilder siteWeighted = QueryBuilders.matchQuery("siteMarks", "1");
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        // allQuery takes the builder and returns the query to use, so the result must be
        // reassigned.
        finalQuery = allQuery(finalQuery, filterItemIds);
        SearchSourceBuilder sourceBuilder;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
            finalQuery.filter(filterWeighted);
            //筛选器
            Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
            log.warn("homeFilterMap:{}", filterMap);
            if (null != filterMap && filterMap.size() >= 1) {
                finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
            }
            sourceBuilder = SearchSourceBuilder
                    .searchSource()
                    .query(finalQuery)
                    .sort("adminWeight", SortOrder.DESC)
                    .from(0)
                    .size(size)
                    .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        } else {
            finalQuery.filter(siteWeighted);
            Script script = new Script("Math.random()");
            ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
            sourceBuilder = SearchSourceBuilder
                    .searchSource()
                    .query(finalQuery)
                    .sort(sortBuilder)
                    .from(0)
                    .size(size)
                    .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        }
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * @param taichiContext 请求上下文
     * @param filterItemIds 时间段内下发商品以及榜单商品
     * @return
     */
    public static SearchRequest searchRandomQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        String[] flFields = {"tradeItemId", "source"};
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        randomTagQuery = allQuery(randomTagQuery, filterItemIds);
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        log.warn("randomFilterMap:{}", filterMap);
        // The flag records whether the caller narrowed the search by source or by a filter map.
        boolean flag = false;
        if (source > 0) {
            flag = true;
            randomTagQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        if (null != filterMap && filterMap.size() >= 1) {
            flag = true;
            randomTagQuery = SearchFilterTool.filterSplit(randomTagQuery, filterMap);

        }
        // With no narrowing, the search is limited to one random algoRandomTag bucket out of 0 to
        // 4999, so that only a slice of the index is sampled per request.
        if (!flag) {
            Random tem = new Random();
            String randomTag = String.valueOf(tem.nextInt(5000));
            QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);
            randomTagQuery.filter(matchRandomTag);
        }
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder
                .searchSource()
                .query(randomTagQuery)
                .sort(sortBuilder)
                .from(0)
                .size(100)
                .fetchSource(flFields, null);

        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * @param taichiContext 请求上下文
     * @param filterItemIds 时间段内下发商品以及榜单商品
     * @return
     */
    public static SearchRequest searchRandomForFilterQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        // The fetched fields come from the operator param, so a null array is passed through to
        // fetchSource as is.
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        randomTagQuery = allQuery(randomTagQuery, filterItemIds);
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        log.warn("randomFilterMap:{}", filterMap);
        boolean flag = false;
        if (source > 0) {
            flag = true;
            randomTagQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        if (null != filterMap && filterMap.size() >= 1) {
            flag = true;
            randomTagQuery = SearchFilterTool.filterSplit(randomTagQuery, filterMap);

        }
        // Same bucket sampling as searchRandomQuery, used only when neither source nor filters
        // were given.
        if (!flag) {
            Random tem = new Random();
            String randomTag = String.valueOf(tem.nextInt(5000));
            QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);
            randomTagQuery.filter(matchRandomTag);
        }
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder
                .searchSource()
                .query(randomTagQuery)
                .sort(sortBuilder)
                .from(0)
                .size(rowsParam > 2 ? 2000 : taichiParam.getRows() * 2)
                .fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest searchItemSpecialQuery(TaichiContext taichiContext, Integer source, String queryWords) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Unlike the other builders, this one pages with the caller's offset.
        int offset = taichiParam.getOffset();
        int size = taichiParam.getRows();
        // 1.title匹配curQuery
        QueryBuilder matchTitleQueryString = QueryBuilders.queryStringQuery(queryWords).field("title", 10.0f).queryName("titleQueryString");
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", queryWords).queryName("titlePhrase").boost(20.0f).slop(2);
        // 2.cid匹配curQuery
        QueryBuilder matchCidQueryString = QueryBuilders.queryStringQuery(queryWords).queryName("cidQueryString").field("cid", 10.0f);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", queryWords).queryName("cidPhrase").boost(20.0f).slop(2);
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", queryWords).operator(Operator.OR).boost(1.0f);
        //4.过滤性的字段
        QueryBuilder excludeQuery = QueryBuilders.termQuery("status", 2);
        // With no must or filter clause, at least one should clause has to match. This range
        // clause lets any item with source > 0 qualify even when no text clause matches. Once the
        // must below is added, every should clause becomes scoring only.
        QueryBuilder baseQuery = QueryBuilders.rangeQuery("source").gt(0);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                .mustNot(excludeQuery)
                .should(matchTitlePhrase)
                .should(matchTitleQueryString)
                .should(matchCidQueryString)
                .should(matchCidPhrase)
                .should(matchTag)
                .should(baseQuery);
        if (source > 0) {
            // Here source is a must, so it also contributes to the score; in searchItemQuery it is
            // a filter and does not.
            finalQuery.must(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        params.put("downfactor", 100000000);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        // The script rescores each hit in order. A positive adminWeight wins first, giving score *
        // adminWeight * upfactor; for example score 2.0 and adminWeight 3 gives 2.0 * 3 * 5 =
        // 30.0. Otherwise siteMarks containing 1 gives score * 5, and containing 2 gives score /
        // 100000000. The size() checks keep documents without these fields from failing and leave
        // their score unchanged.
        stringBuilder.append("if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append("if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} ");

        stringBuilder.append("return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(queryString)
                .from(offset)
                .size(size)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "itemUrl", "title"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * 搜索商品接口
     *
     * @param taichiContext
     * @param source
     * @param specialQueryWords 特殊类目tag词
     * @param productQueryWords 品类词
     * @param distinctQueryWords 不带品类词
     * @param associativeQueryWords 关联词
     * @param historyList
     * @param rows 返回条数
     * @return
     */
    public static SearchRequest searchItemQuery(TaichiContext taichiContext, Integer source, String specialQueryWords,
                                                String productQueryWords, String distinctQueryWords, String associativeQueryWords,
                                                List<String> historyList, int rows) {
        //0. 特殊类目tag
        QueryBuilder specialQueryString = QueryBuilders.matchQuery("algo_special_cate_tag", specialQueryWords).boost(500.0f);
        //0.1 特殊品类词需要进行title匹配过滤
        QueryBuilder filterString = new BoolQueryBuilder();
        // For any other value filterString stays an empty bool query, which matches every
        // document, so the post filter has no effect. For "cellphone" the hits must also match the
        // product words in title.
        if (specialQueryWords.equals("cellphone")) {
            filterString = QueryBuilders.matchQuery("title", productQueryWords);
        }
        //1. algo_update_product.keyword 匹配品类词
        QueryBuilder productDistinctQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productQueryWords).boost(20.0f);
        //商品信息字段匹配
        //1. title匹配不带品类词的查询词
        QueryBuilder matchTitleQueryString = QueryBuilders.queryStringQuery(distinctQueryWords).field("title", 10.0f)
                .queryName("titleQueryString").defaultOperator(Operator.AND);
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctQueryWords).queryName("titlePhrase").boost(20.0f).slop(2);
        //2. cid匹配不带品类词的查询词
        QueryBuilder matchCidQueryString = QueryBuilders.queryStringQuery(distinctQueryWords).queryName("cidQueryString").field("cid", 10.0f).defaultOperator(Operator.AND);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctQueryWords).queryName("cidPhrase").boost(20.0f).slop(2);
        //3. 针对tag字段做匹配
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", distinctQueryWords).operator(Operator.AND).boost(1.0f);
        //4. 商品/品类 匹配品类词
        QueryBuilder productQueryString = QueryBuilders.matchQuery("algo_update_product", productQueryWords).operator(Operator.AND).boost(5.0f);
        //关联词降权匹配
        //5.1 title匹配关联词
        QueryBuilder associativeTitleQueryString = QueryBuilders.queryStringQuery(associativeQueryWords).field("title", 0.1f).defaultOperator(Operator.AND);
        QueryBuilder associativeTitlePhrase = QueryBuilders.matchPhraseQuery("title", associativeQueryWords).boost(0.2f).slop(2);
        //5.2 cid匹配关联词
        QueryBuilder associativeCidQueryString = QueryBuilders.queryStringQuery(associativeQueryWords).field("cid", 0.1f).defaultOperator(Operator.AND);
        QueryBuilder associativeCidPhrase = QueryBuilders.matchPhraseQuery("cid", associativeQueryWords).boost(0.2f).slop(2);
        //6 过滤性的字段
        QueryBuilder excludeQuery = QueryBuilders.termQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        //7 标题中含品类词（OR匹配）
        QueryBuilder productMoreQueryString = QueryBuilders.matchQuery("title", productQueryWords).operator(Operator.OR).boost(0.05f);


        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                .mustNot(excludeQuery)
                .mustNot(excludeHisQuery)
                .should(specialQueryString)
                .should(productDistinctQueryString)
                .should(matchTitlePhrase)
                .should(matchTitleQueryString)
                .should(matchCidQueryString)
                .should(matchCidPhrase)
                .should(matchTag)
                .should(productQueryString)
                .should(associativeTitleQueryString)
                .should(associativeTitlePhrase)
                .should(associativeCidQueryString)
                .should(associativeCidPhrase)
                .should(productMoreQueryString)
                .minimumShouldMatch(1);
        if (source > 0) {
            // As a filter, the source restriction narrows the results without adding to the score.
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, Object> params = new HashMap<>();
        //提权标记
        params.put("upmark", 1);
        //提权系数
        params.put("upfactor", 5);
        //降权标记
        params.put("downmark", 2);
        //降权系数
        params.put("downfactor", 100000000);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        // Same rescoring as the special query: adminWeight > 0 is checked before siteMarks, so an
        // item with both is boosted only by adminWeight * upfactor.
        stringBuilder.append("if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append("if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} ");

        stringBuilder.append("return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryString);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        // A post filter is applied after scoring, so it removes hits without changing the scores
        // of the ones kept.
        sourceBuilder.postFilter(filterString);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "cid", "itemUrl", "title"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"item_search"});
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    
    /**
     * 获取title和cid字段的termVector
     *
     * @param taichiContext
     * @param titleStr
     * @return
     */
    public static TermVectorsRequest titleAndCidTermVectorQuery(TaichiContext taichiContext, String titleStr) {
        XContentBuilder builder = null;
        try {
            // 构建设置term_vector请求
            builder = XContentFactory.jsonBuilder()
                    .startObject()
                    .field("title", titleStr)
                    .field("cid", titleStr)
                    .endObject();
        } catch (IOException exception) {
            // An IOException from building the JSON is rethrown unchecked, so callers do not need
            // to declare it.
            throw new RuntimeException(exception);
        }
        // The term vectors come from an artificial document that is analyzed with the item_search
        // index mapping, not read from a stored document.
        TermVectorsRequest termVectorsRequest = new TermVectorsRequest("item_search", builder);
        termVectorsRequest.setFields("title", "cid");
        // Term statistics add each term's frequency across the index to the response.
        termVectorsRequest.setTermStatistics(true);
        return termVectorsRequest;
    }

  
}
