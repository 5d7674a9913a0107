package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.range.RangeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.PercentilesAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;
import org.elasticsearch.search.sort.ScriptSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Static factory methods that build Elasticsearch multi-search and search requests for item lookups,
 * covering tag aggregations, top-ranked item queries, collapsed results and source-based queries.
 */

public class EsItemSearchTool {

    /**
     * Builds six aggregation-only searches (size 0, no hits) on item_search. Title, cid, attribute
     * and price use finalQueryFirst; brand and source use finalQueryAll. Responses come back in
     * the order the requests were added: title, cid, brand, price, source, attribute. Callers must
     * read them by that position, not by declaration order.
     */
    public static MultiSearchRequest searchTagQuery(TaichiContext taichiContext, BoolQueryBuilder finalQueryFirst,
                                                    BoolQueryBuilder finalQueryAll) {
        //根据title聚合
        AggregationBuilder aggTitle = AggregationBuilders
                .terms("title")
                .field("title")
                .size(10)
                .minDocCount(5)
                .shardSize(1);
        //生成DSL语句
        SearchSourceBuilder sourceBuilderTitle = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggTitle)
                .size(0);
        //构建查询条件
        SearchRequest searchRequestTitle = new SearchRequest("item_search")
                .source(sourceBuilderTitle);

        //根据cid聚合
        AggregationBuilder aggCid = AggregationBuilders
                .terms("algo_relate_cid")
                .field("algo_relate_cid")
                .size(10)
                .minDocCount(5)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderCid = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggCid)
                .size(0);
        SearchRequest searchRequestCid = new SearchRequest("item_search")
                .source(sourceBuilderCid);

        //根据属性tag 聚合
        AggregationBuilder aggAttribute = AggregationBuilders
                .terms("algo_attribute")
                .field("algo_attribute.keyword")
                .size(10)
                .minDocCount(5)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderAttribute = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggAttribute)
                .size(0);
        SearchRequest searchRequestAttribute = new SearchRequest("item_search")
                .source(sourceBuilderAttribute);


        //根据品牌tag 聚合
        AggregationBuilder aggBrand = AggregationBuilders
                .terms("algo_brand")
                .field("brand.keyword")
                .size(10)
                .minDocCount(1)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderBrand = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggBrand)
                .size(0);
        SearchRequest searchRequestBrand = new SearchRequest("item_search")
                .source(sourceBuilderBrand);

        //根据source tag 聚合
        AggregationBuilder aggSource = AggregationBuilders
                .terms("source")
                .field("source")
                .size(10)
                .minDocCount(1)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderSource = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggSource)
                .size(0);
        SearchRequest searchRequestSource = new SearchRequest("item_search")
                .source(sourceBuilderSource);

        //按价格区间分桶
        RangeAggregationBuilder aggPrice = AggregationBuilders
                .range("price_agg")
                .field("discountPrice")
                .keyed(true);
        // Builds 100 keyed buckets over discountPrice in steps of 10000. These are "*-10000", then
        // [10000,20000) up to [980000,990000), then "1000000-*".
        int priceUnit = 10000;
        int priceRangeNum = 100;
        for (int i = 0; i < priceRangeNum; i++) {
            if (i == 0) {
                aggPrice.addUnboundedTo(priceUnit);
            } else if (i == (priceRangeNum - 1)) {
                // The last bucket starts at priceUnit * priceRangeNum (1000000), not at priceUnit
                // * i (990000). Values in [990000,1000000) therefore fall into no bucket.
                aggPrice.addUnboundedFrom(priceUnit * priceRangeNum);
            } else {
                aggPrice.addRange(priceUnit * i, priceUnit * (i + 1));
            }
        }
        SearchSourceBuilder sourceBuilderPrice = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggPrice)
                .size(0);
        SearchRequest searchRequestPrice = new SearchRequest("item_search")
                .source(sourceBuilderPrice);

        //请求放到一起
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestBrand)
                .add(searchRequestPrice)
                .add(searchRequestSource)
                .add(searchRequestAttribute);
        return multiSearchRequest;
    }

    /**
     * Same six-request layout and response order as searchTagQuery, with tighter bucket sizes and
     * counts. Price here is a percentiles aggregation over finalQueryAll instead of fixed ranges.
     */
    public static MultiSearchRequest searchTagQueryV1(TaichiContext taichiContext, BoolQueryBuilder finalQueryFirst,
                                                      BoolQueryBuilder finalQueryAll) {
        //根据title聚合
        AggregationBuilder aggTitle = AggregationBuilders
                .terms("title")
                .field("title")
                .size(20)
                .minDocCount(5)
                .shardSize(1);
        //生成DSL语句
        SearchSourceBuilder sourceBuilderTitle = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggTitle)
                .size(0);
        //构建查询条件
        SearchRequest searchRequestTitle = new SearchRequest("item_search")
                .source(sourceBuilderTitle);

        //根据cid聚合
        AggregationBuilder aggCid = AggregationBuilders
                .terms("algo_relate_cid")
                .field("algo_relate_cid")
                .size(6)
                .minDocCount(50)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderCid = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggCid)
                .size(0);
        SearchRequest searchRequestCid = new SearchRequest("item_search")
                .source(sourceBuilderCid);

        //根据属性tag 聚合
        AggregationBuilder aggAttribute = AggregationBuilders
                .terms("algo_attribute")
                .field("algo_attribute.keyword")
                .size(10)
                .minDocCount(5)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderAttribute = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggAttribute)
                .size(0);
        SearchRequest searchRequestAttribute = new SearchRequest("item_search")
                .source(sourceBuilderAttribute);


        //根据品牌tag 聚合
        AggregationBuilder aggBrand = AggregationBuilders
                .terms("algo_brand")
                .field("brand.keyword")
                .size(6)
                .minDocCount(1)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderBrand = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggBrand)
                .size(0);
        SearchRequest searchRequestBrand = new SearchRequest("item_search")
                .source(sourceBuilderBrand);

        //根据source tag 聚合
        AggregationBuilder aggSource = AggregationBuilders
                .terms("source")
                .field("source")
                .size(6)
                .minDocCount(1)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderSource = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggSource)
                .size(0);
        SearchRequest searchRequestSource = new SearchRequest("item_search")
                .source(sourceBuilderSource);

        // Returns the discountPrice values at the 20/40/60/80/95th percentiles of the matched set.
        // These act as data-driven price cut points rather than fixed 10000-wide buckets.
        PercentilesAggregationBuilder aggPrice = AggregationBuilders
                .percentiles("price_agg")
                .field("discountPrice")
                .percentiles(20.0, 40.0, 60.0, 80.0, 95.0);
        SearchSourceBuilder sourceBuilderPrice = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggPrice)
                .size(0);
        SearchRequest searchRequestPrice = new SearchRequest("item_search")
                .source(sourceBuilderPrice);
        //请求放到一起
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestBrand)
                .add(searchRequestPrice)
                .add(searchRequestSource)
                .add(searchRequestAttribute);
        return multiSearchRequest;
    }

    /**
     * Three aggregation-only searches, all over finalQueryAll. Responses come back in the order
     * title, cid, attribute.
     */
    public static MultiSearchRequest searchAddTagQuery(TaichiContext taichiContext, BoolQueryBuilder finalQueryAll) {
        //根据title聚合
        AggregationBuilder aggTitle = AggregationBuilders
                .terms("title")
                .field("title")
                .size(20)
                .minDocCount(5)
                .shardSize(1);
        //生成DSL语句
        SearchSourceBuilder sourceBuilderTitle = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggTitle)
                .size(0);
        //构建查询条件
        SearchRequest searchRequestTitle = new SearchRequest("item_search")
                .source(sourceBuilderTitle);

        //根据cid聚合
        AggregationBuilder aggCid = AggregationBuilders
                .terms("algo_relate_cid")
                .field("algo_relate_cid")
                .size(3)
                .minDocCount(50)
                .shardSize(1);
        // terminateAfter(400) stops collecting after 400 docs per shard. Combined with
        // minDocCount(50), cid buckets come from a sample, so counts are lower bounds.
        SearchSourceBuilder sourceBuilderCid = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggCid)
                .terminateAfter(400)
                .size(0);
        SearchRequest searchRequestCid = new SearchRequest("item_search")
                .source(sourceBuilderCid);

        //根据属性tag 聚合
        AggregationBuilder aggAttribute = AggregationBuilders
                .terms("algo_attribute")
                .field("algo_attribute.keyword")
                .size(10)
                .minDocCount(5)
                .shardSize(1);
        SearchSourceBuilder sourceBuilderAttribute = SearchSourceBuilder.searchSource()
                .query(finalQueryAll)
                .aggregation(aggAttribute)
                .size(0);
        SearchRequest searchRequestAttribute = new SearchRequest("item_search")
                .source(sourceBuilderAttribute);
        //请求放到一起
        MultiSearchRequest multiSearchRequest = new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestAttribute);
        return multiSearchRequest;
    }

    /**
     * Builds a single search whose hits are re-scored by a painless script on top of finalQuery. A
     * positive adminWeight returns score * adminWeight * 5 before siteMarks is looked at, so it
     * takes precedence. For example, score 2.0 with adminWeight 3 gives 30.0. Otherwise siteMarks
     * containing 1 multiplies by 5, and siteMarks containing 2 divides by 100000000. A document
     * carrying both marks is boosted, because 1 is checked first.
     */
    public static SearchRequest TopBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows) {
        // flFields must be a String[] in the operator params; any other type fails the cast with
        // ClassCastException. It limits which _source fields are returned.
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Map<String, Object> params = new HashMap<>();
        // upmark and downmark are passed to the script but never read by it. The script hardcodes
        // the 1L and 2L marks, so changing these params has no effect.
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        // Dividing by 1e8 keeps a siteMarks-2 item in the results but ranks it below practically
        // everything else. For example, score 5.0 becomes 5e-8.
        params.put("downfactor", 100000000);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        stringBuilder.append(
                "if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append(
                "if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryString);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * A plain top-N search with no re-scoring. Passing the query text as preference routes
     * repeated identical queries to the same shard copies, which keeps ordering stable across
     * calls.
     */
    public static SearchRequest TopNewBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                          String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    /**
     * Collapses hits on source so each source appears once among the top rows. Each collapsed hit
     * carries up to setSize items of that source as inner hits named "source".
     */
    public static SearchRequest TopCollapseBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                               String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Integer setSize = 15;
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A missing "source" param defaults to -1, which keeps 15 inner hits. Any positive source
        // raises it to 21. If getTaichiParam() or its params is null, this line is not guarded.
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        if (source > 0) {
            setSize = 21;
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(flFields, null);
        InnerHitBuilder innerHitBuilder = new InnerHitBuilder().setName("source").setSize(setSize)
                .setFetchSourceContext(new FetchSourceContext(true, flFields, null));
        CollapseBuilder collapse = new CollapseBuilder("source").setInnerHits(innerHitBuilder);
        sourceBuilder.collapse(collapse);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    public static SearchRequest TopNewBizV1(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                            String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.sort("product_accuracy", SortOrder.DESC);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    public static SearchRequest TopNewBizV2(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                            String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        // The single-argument sort defaults to ascending order, unlike V1 which sorts descending.
        sourceBuilder.sort("product_accuracy");
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    /**
     * Top-level hits and the inner hits of each source group are both ordered by product_accuracy
     * descending, with 15 items per group.
     */
    public static SearchRequest TopCollapseBizV1(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                                 String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.sort("product_accuracy", SortOrder.DESC);
        sourceBuilder.fetchSource(flFields, null);
        InnerHitBuilder innerHitBuilder = new InnerHitBuilder().setName("source")
                .addSort(SortBuilders.fieldSort("product_accuracy").order(SortOrder.DESC)).setSize(15)
                .setFetchSourceContext(new FetchSourceContext(true, flFields, null));
        CollapseBuilder collapse = new CollapseBuilder("source").setInnerHits(innerHitBuilder);
        sourceBuilder.collapse(collapse);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    /**
     * Same re-scoring as TopBiz, but first adds a bonus for matches against productList. A doc is
     * only considered when it has algo_update_product. cnt counts the words in productList
     * contained in that value, and num is the list size.
     */
    public static SearchRequest TopProductBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery,
                                              List<String> productList, int rows) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Map<String, Object> params = new HashMap<>();
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        params.put("downfactor", 100000000);
        params.put("productWeight", 10000);
        params.put("productList", productList);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        stringBuilder.append("int num = 0;");
        stringBuilder.append("int cnt = 0;");
        // cnt/num is integer division, so it adds 1 only when every word matched and 0 otherwise.
        // With 3 words and 2 hits the bonus is 10000 * (2 + 0) = 20000; with 3 hits it is 10000 *
        // (3 + 1) = 40000. The bonus is added before the adminWeight/siteMarks multipliers, so it
        // is scaled by them too. An empty productList leaves num at 0 and adds nothing.
        stringBuilder.append(
                "if (doc['algo_update_product'].size() > 0){for (String word: params.productList){if (doc['algo_update_product'].value().contains(word)){cnt += 1;}" +
                        "num += 1;}if (num > 0){score += params.productWeight * (cnt + cnt/num);}}");
        stringBuilder.append(
                "if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append(
                "if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} " +
                        "if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryString);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Same script scoring as TopBiz, but the primary sort is product_accuracy descending. An
     * explicit field sort replaces score ordering, so the script score does not decide hit order
     * here.
     */
    public static SearchRequest TopBizV1(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Map<String, Object> params = new HashMap<>();
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        params.put("downfactor", 100000000);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        stringBuilder.append(
                "if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append(
                "if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(queryString)
                .sort("product_accuracy", SortOrder.DESC)
                .from(0)
                .size(rows);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Returns up to size random items from the given sourceIds, excluding tradeItemIds in
     * historyList. The fetched fields are limited to tradeItemId, source, cid and discountPrice.
     */
    public static SearchRequest SourceItemQuery(TaichiContext taichiContext, List<Integer> sourceIds,
                                                List<String> historyList, int size) {
        QueryBuilder matchSiteQuery = QueryBuilders.termsQuery("source", sourceIds);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        BoolQueryBuilder itemQuery = QueryBuilders.boolQuery();
        itemQuery.mustNot(excludeQuery);
        itemQuery.filter(matchSiteQuery);

        // styleFlag and albumFlag must be present Booleans. A missing one unboxes null and throws
        // NullPointerException.
        boolean flag = (Boolean) taichiContext.getOperatorParam("styleFlag");
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");
            // The lists are only checked for emptiness, not null, so each must be present when its
            // flag is true. An empty list adds no constraint.
            if (!sCidList.isEmpty()) {
                QueryBuilder sCidQuery = QueryBuilders.termsQuery("sCids", sCidList);
                itemQuery.must(sCidQuery);
            }


            // This clause is ANDed with the sourceIds filter, so only sources in both lists can
            // match. Disjoint lists yield no hits.
            if (!sourceTagList.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", sourceTagList);
                itemQuery.must(sourceQuery);
            }
        }

        boolean albumFlag = (Boolean) taichiContext.getOperatorParam("albumFlag");
        if (albumFlag) {
            List<String> relatedSourceIds = (List<String>) taichiContext
                    .getOperatorParam("relatedSourceIds");
            if (!relatedSourceIds.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", relatedSourceIds);
                itemQuery.must(sourceQuery);
            }
        }


        //随机排序
        Script script = new Script("Math.random()");
        // Math.random() gives a different order on every request, so paging with from/size can
        // repeat or skip items between calls.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(itemQuery)
                .sort(sortBuilder)
                .from(0)
                .size(size)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }
}
