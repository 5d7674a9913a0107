package com.brivazo.global.algo.taichi.scripts.util;

import co.elastic.clients.transport.rest_client.RestClientTransport;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.ScriptSortBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Builds Elasticsearch search requests for item recall: detail lookups, similar-item, more-like
// and random/style queries.
public class EsItemSearchTool {

    private static final Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);
    private static RestClientTransport transport;

    /**
     * The ids query and each exists check are filters, so they restrict hits without scoring. size
     * equals the number of ids so every requested document can come back in one page; duplicate
     * ids make size larger than the possible hits, which is harmless.
     */
    public static SearchRequest itemDetailQuery(TaichiContext taichiContext,
                                                List<String> itemIds,
                                                String[] fl,
                                                String[] mustExistsFields) {
        // itemIds must be non-null; toArray is called on it directly.
        QueryBuilder productIdsQuery = QueryBuilders.idsQuery().addIds(itemIds.toArray(new String[0]));
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(productIdsQuery);
        // A null or empty mustExistsFields adds no exists filters.
        if (mustExistsFields != null && mustExistsFields.length > 0) {
            for (String mustExistsField : mustExistsFields) {
                query.filter(QueryBuilders.existsQuery(mustExistsField));
            }
        }

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(query)
                .from(0)
                .size(itemIds.size())
                .fetchSource(fl, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);

        return searchRequest;
    }

    public static SearchRequest oneItemDetailQuery(TaichiContext taichiContext, String itemId, String[] fl) {
        // No exists filters are applied for a single-item lookup.
        return itemDetailQuery(taichiContext, Collections.singletonList(itemId), fl, null);
    }

    /**
     * 相似召回：按 title、algo tags 与同类目产品词拼接查询
     */
    public static BoolQueryBuilder similarRecallQuery(TaichiContext taichiContext,
                                                      Long stickyId, String title,
                                                      List<String> algoTags,
                                                      String product) {
        String querystring = "";
        String phraseQuery = "";
        if (algoTags != null && algoTags.size() > 0) {
            // All tags, single- and multi-word, go into querystring separated by spaces, so a
            // multi-word tag also contributes its single words here.
            querystring = StringUtils.join(algoTags, " ");
            for (String tag : algoTags) {
                // A tag counts as a phrase only when splitting on a single space yields more than
                // one piece; "red dress" qualifies, "dress" does not. Such tags are joined with "
                // OR " so the query_string syntax treats each as an alternative.
                if (tag.split(" ").length > 1) {
                    if (phraseQuery == null || phraseQuery.isEmpty()) {
                        phraseQuery = tag;
                    } else {
                        phraseQuery += " OR " + tag;
                    }
                }
            }
        }

        // 0: title only; 1: tags; 2: tags + multi-word phrase tags
        int queryType;
        // queryType 3 cannot be reached: phraseQuery is only filled while querystring is filled,
        // so a non-empty phraseQuery implies a non-empty querystring. The default branch only
        // mirrors case 0.
        if (querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 0;
        } else if (!querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 1;
        } else if (!querystring.isEmpty() && !phraseQuery.isEmpty()) {
            queryType = 2;
        } else {
            queryType = 3;
        }

        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();

        // "-.NULL.-" is skipped as a product value here, while similarRecallByAlgoTagsQuery only
        // checks for blank and would look it up.
        if (StringUtils.isNotBlank(product) && !product.equals("-.NULL.-")) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            // This issues a synchronous search while building the query, so each call with a
            // product costs one extra round trip before the returned builder is used.
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                // Only the last hit's "sameCidWords" survives this loop; earlier hits are
                // overwritten. With no hits or no such key the list stays a fresh empty ArrayList,
                // so the add below is on a list the code created only in that case.
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            // The product word itself is always appended, so the terms query has at least one
            // value even when the lookup returns nothing. Because the list may come straight from
            // the search result map, this add writes into that map's list.
            sameCid.add(product);

            // Matching on the ".keyword" subfield means exact, case-sensitive equality with the
            // product words, not analyzed text.
            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(5);
            combineQuery.should(productQueryString);
        }

        QueryStringQueryBuilder queryStringTitle = QueryBuilders.queryStringQuery(title)
                .field("title", 2f)
                .field("cid", 1f)
                .boost(2f)
                .tieBreaker(0.1f);
        // Every branch sets minimumShouldMatch(1), which makes at least one should clause
        // required; the product terms clause, when added, counts as one of those alternatives.
        switch (queryType) {
            case 0:
                combineQuery
                        .should(queryStringTitle)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .minimumShouldMatch(1);
                break;
            case 1:
                QueryStringQueryBuilder queryStringOne = QueryBuilders.queryStringQuery(querystring)
                        .field("algo_tags", 5.0f)
                        .field("title", 1f)
                        .field("cid", 1f)
                        .boost(3f)
                        .tieBreaker(0.1f);

                combineQuery
                        .should(queryStringTitle)
                        .should(queryStringOne)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .minimumShouldMatch(1);
                break;
            case 2:
                QueryStringQueryBuilder queryStringOne2 = QueryBuilders.queryStringQuery(querystring)
                        .field("algo_tags", 5.0f)
                        .field("title", 1f)
                        .field("cid", 1f)
                        .boost(3f)
                        .tieBreaker(0.1f);

                QueryStringQueryBuilder queryStringTwo = QueryBuilders.queryStringQuery(phraseQuery)
                        .field("algo_tags", 4.0f)
                        .field("title", 2f)
                        .field("cid", 1f)
                        .phraseSlop(2)
                        .boost(3f);

                combineQuery
                        .should(queryStringTitle)
                        .should(queryStringOne2)
                        .should(queryStringTwo)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .minimumShouldMatch(1);
                break;
            default:
                combineQuery
                        .should(queryStringTitle)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .minimumShouldMatch(1);
                break;
        }

        return combineQuery;
    }

    public static SearchRequest similarRecallByProductQuery(TaichiContext taichiContext,
                                                            List<String> filterItemIds,
                                                            Map<String, Float> productBoosts,
                                                            int size) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        // Items already seen and items with status 2 are excluded.
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        combineQuery.mustNot(excludeQueryV1)
                .mustNot(excludeQueryV2);
        // Each product word adds its own term clause carrying its weight as boost, so a document
        // matching several words scores the sum. An empty map leaves no should clauses, and
        // minimumShouldMatch(1) then matches nothing.
        for (String key : productBoosts.keySet()) {
            Float weight = productBoosts.get(key);
            QueryBuilder simQuery = QueryBuilders.termQuery("algo_update_product.keyword", key).boost(weight);
            combineQuery.should(simQuery);
        }

        combineQuery.minimumShouldMatch(1);

        String[] fl = new String[]{"tradeItemId", "source", "cid", "discountPrice"};
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(fl, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest similarRecallByAlgoTagsQuery(TaichiContext taichiContext,
                                                             List<String> filterItemIds,
                                                             Long stickyId, String title,
                                                             List<String> algoTags, String product) {
        String querystring = "";
        String phraseQuery = "";
        if (algoTags != null && algoTags.size() > 0) {
            querystring = StringUtils.join(algoTags, " ");
            for (String tag : algoTags) {
                if (tag.split(" ").length > 1) {
                    if (phraseQuery == null || phraseQuery.isEmpty()) {
                        phraseQuery = tag;
                    } else {
                        phraseQuery += " OR " + tag;
                    }
                }
            }
        }

        // 0: title only; 1: tags; 2: tags + multi-word phrase tags
        int queryType;
        if (querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 0;
        } else if (!querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 1;
        } else if (!querystring.isEmpty() && !phraseQuery.isEmpty()) {
            queryType = 2;
        } else {
            queryType = 3;
        }

        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();

        if (StringUtils.isNotBlank(product)) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            sameCid.add(product);

            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(5);
            combineQuery.should(productQueryString);
        }

        QueryStringQueryBuilder queryStringTitle = QueryBuilders.queryStringQuery(title)
                .field("title", 2f)
                .field("cid", 1f)
                .boost(2f)
                .tieBreaker(0.1f);

        // filterItemIds is passed to a terms query as is; it must be non-null.
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("tradeItemId", filterItemIds);

        switch (queryType) {
            case 0:
                combineQuery
                        .should(queryStringTitle)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .mustNot(excludeQuery)
                        .minimumShouldMatch(1);
                break;
            case 1:
                QueryStringQueryBuilder queryStringOne = QueryBuilders.queryStringQuery(querystring)
                        .field("algo_tags", 5.0f)
                        .field("title", 1f)
                        .field("cid", 1f)
                        .boost(3f)
                        .tieBreaker(0.1f);

                combineQuery
                        .should(queryStringTitle)
                        .should(queryStringOne)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .mustNot(excludeQuery)
                        .minimumShouldMatch(1);
                break;
            case 2:
                QueryStringQueryBuilder queryStringOne2 = QueryBuilders.queryStringQuery(querystring)
                        .field("algo_tags", 5.0f)
                        .field("title", 1f)
                        .field("cid", 1f)
                        .boost(3f)
                        .tieBreaker(0.1f);

                QueryStringQueryBuilder queryStringTwo = QueryBuilders.queryStringQuery(phraseQuery)
                        .field("algo_tags", 4.0f)
                        .field("title", 2f)
                        .field("cid", 1f)
                        .phraseSlop(2)
                        .boost(3f);

                combineQuery
                        .should(queryStringTitle)
                        .should(queryStringOne2)
                        .should(queryStringTwo)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .mustNot(excludeQuery)
                        .minimumShouldMatch(1);
                break;
            default:
                combineQuery
                        .should(queryStringTitle)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .mustNot(excludeQuery)
                        .minimumShouldMatch(1);
                break;
        }

        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        // Three times the requested rows are fetched, leaving room for later filtering to still
        // fill the page; with rows 20 that is 60 hits.
        sourceBuilder.size(size * 3);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "cid", "title", "itemUrl", "algo_update_product"}, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    public static BoolQueryBuilder moreLikeRecallQuery(TaichiContext taichiContext, Long stickyId,
                                                       String title, String product) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(product) && !product.equals("-.NULL.-")) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            sameCid.add(product);

            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(5);
            combineQuery.should(productQueryString);
        }

        MultiMatchQueryBuilder multiMatchTitle = QueryBuilders.multiMatchQuery(title)
                .field("origin_title", 2f)
                .field("cid", 1f)
                .boost(2f);

        combineQuery
                .should(multiMatchTitle)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        return combineQuery;
    }

    public static SearchRequest moreLikeAllRecallQuery(TaichiContext taichiContext,
                                                       List<String> filterItemIds,
                                                       Long stickyId, String title, String product) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(product) && !product.equals("-.NULL.-")) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            sameCid.add(product);

            // Boost 500 here, against 2 for the title clause, lets a product match dominate the
            // score.
            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(500);
            combineQuery.should(productQueryString);
        }

        QueryStringQueryBuilder queryStringTitle = QueryBuilders.queryStringQuery(title)
                .field("origin_title", 2f)
                .field("cid", 1f)
                .boost(2f)
                .tieBreaker(0.1f);
        // allQuery is applied to the existing builder before the title clause is added and the
        // result is reassigned; the product clause added above must survive that call for the
        // boost to matter.
        combineQuery = allQuery(combineQuery, filterItemIds);
        combineQuery
                .should(queryStringTitle)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        // Five times the rows are fetched; with rows 20 that is 100 hits.
        sourceBuilder.size(size * 5);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "cid",
                        "title", "algo_update_product", "discountPrice", "clip_imageFeatures", "clip_titleFeatures", "logisticsArea"},
                null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest moreLikeExactRecallQuery(TaichiContext taichiContext,
                                                         List<String> filterItemIds,
                                                         Long stickyId, String title, String product) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(product) && !product.equals("-.NULL.-")) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            sameCid.add(product);

            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(5);
            // Here the product terms are a must, unlike the should used by the other recalls, so
            // only items of the product or its same-category words can match.
            combineQuery.must(productQueryString);
        }

        // Operator.AND requires every analyzed token of the title to be present in the field,
        // which is why this is the exact variant.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", title)
                .queryName("titleString")
                .boost(100)
                .operator(Operator.AND);
        // The title text, not a category id, is matched against cid.
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", title)
                .queryName("cidString")
                .boost(50)
                .operator(Operator.AND);
        combineQuery = allQuery(combineQuery, filterItemIds);
        combineQuery
                .should(matchTitleString)
                .should(matchCidString)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(size * 5);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "title", "cid",
                        "algo_update_product", "discountPrice", "clip_imageFeatures", "clip_titleFeatures", "logisticsArea"},
                null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    public static SearchRequest randomTagQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Random tem = ThreadLocalRandom.current();
        // nextInt(5000) yields 0 to 4999, so each call picks one of 5000 buckets of algoRandomTag.
        String randomTag = String.valueOf(tem.nextInt(5000));
        //随机召回条件
        QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);

        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        randomTagQuery = allQuery(randomTagQuery, filterItemIds);
        // The bucket is a filter, so it narrows hits without affecting score; ordering comes from
        // the script sort.
        randomTagQuery.filter(matchRandomTag);
        //按照随机打分排序
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(randomTagQuery)
                .sort(sortBuilder)
                .from(0)
                .size(taichiParam.getRows() * 2)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice", "logisticsArea", "algo_update_product"}, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    public static SearchRequest styleQuery(TaichiContext taichiContext,
                                           List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);

        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        randomTagQuery.mustNot(excludeQueryV1);
        randomTagQuery.mustNot(excludeQueryV2);
        // Unboxing throws if "styleFlag" is absent, since a null Boolean cannot convert to
        // boolean; the same holds for "albumFlag".
        boolean flag = (Boolean) taichiContext.getOperatorParam("styleFlag");
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");
            // Empty lists add no clause, so only the exclusions and any other filter apply. The
            // lists themselves must be present when the flag is true.
            if (!sCidList.isEmpty()) {
                QueryBuilder sCidQuery = QueryBuilders.termsQuery("sCids", sCidList);
                randomTagQuery.must(sCidQuery);
            }
            if (!sourceTagList.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", sourceTagList);
                randomTagQuery.must(sourceQuery);
            }
        }

        boolean albumFlag = (Boolean) taichiContext.getOperatorParam("albumFlag");
        if (albumFlag) {
            List<String> relatedSourceIds = (List<String>) taichiContext.getOperatorParam("relatedSourceIds");
            if (!relatedSourceIds.isEmpty()) {
                // When both style and album flags add a "source" terms must, an item must match
                // both lists, so only their overlap is returned.
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", relatedSourceIds);
                randomTagQuery.must(sourceQuery);
            }
        }

        //按照随机打分排序
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(randomTagQuery)
                .sort(sortBuilder)
                .from(0)
                .size(taichiParam.getRows() * 10)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

}
