/*
 * Builds Elasticsearch search requests and bool queries against the item_search index, and
 * re-orders the hit maps that come back by embedding scores. Each member is static. Most query
 * builders read rows, offset, the source param and the optional filterMap from the TaichiContext,
 * and some also read operator params such as styleFlag, albumFlag, topItemIds or flFields, which
 * an earlier step must have set. The keyword-search builders stack brand, product, end-word and
 * attribute sub-bools as must clauses, each with its own minimumShouldMatch. They then add shared
 * exclusions through allQuery or allSearchQuery, a source filter and SearchFilterTool.filterSplit.
 * The Top* methods wrap such a bool into a SearchRequest, and the EmbSort family, sameImageDelete
 * and titleLenFilter post-process the returned maps.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import co.elastic.clients.transport.rest_client.RestClientTransport;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.util.HttpClientUtil;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.MatchPhraseQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.MultiMatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;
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
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Builds Elasticsearch search requests for item recall: detail lookups, similar-item, more-like
// and random/style queries.
public class EsItemSearchTool {

    private static final Logger log = LoggerFactory.getLogger(EsItemSearchTool.class);
    private static RestClientTransport transport;

    /**
     * Looks up items by document id. The ids query and every exists query sit in filter context,
     * so they restrict hits without scoring them, and an item that lacks any listed field is left
     * out. The page size equals the id count, so every matched id fits in one page; an empty id
     * list asks for zero hits. fl limits the returned _source fields, and mustExistsFields may be
     * null or empty.
     */
    public static SearchRequest itemDetailQuery(TaichiContext taichiContext,
                                                List<String> itemIds,
                                                String[] fl,
                                                String[] mustExistsFields) {
        QueryBuilder productIdsQuery = QueryBuilders.idsQuery().addIds(itemIds.toArray(new String[0]));
        // Filter context gives every hit the same constant score, so the response carries no
        // relevance order among the requested ids.
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(productIdsQuery);
        // A null or empty mustExistsFields adds nothing. Each listed field becomes its own filter,
        // so an item needs every one of them, not just one.
        if (mustExistsFields != null && mustExistsFields.length > 0) {
            for (String mustExistsField : mustExistsFields) {
                query.filter(QueryBuilders.existsQuery(mustExistsField));
            }
        }

        // size(itemIds.size()) makes the page exactly as large as the id list. For example, 30 ids
        // fetch up to 30 hits and never need a second page.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(query)
                .from(0)
                .size(itemIds.size())
                .fetchSource(fl, null);
        // Every request built in this class targets the single index item_search.
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);

        return searchRequest;
    }

    /**
     * Single-id shortcut. It wraps itemId in a one-element list and passes null for
     * mustExistsFields, so no exists filters are added.
     */
    public static SearchRequest oneItemDetailQuery(TaichiContext taichiContext, String itemId, String[] fl) {
        return itemDetailQuery(taichiContext, Collections.singletonList(itemId), fl, null);
    }

    /**
     * 相似召回：按 title、algo tags 与同类目产品词拼接查询
     */
    public static BoolQueryBuilder similarRecallQuery(TaichiContext taichiContext,
                                                      Long stickyId, String title,
                                                      List<String> algoTags,
                                                      String product) {
        // Builds two strings from algoTags. querystring joins every tag with spaces. phraseQuery
        // keeps only the tags that contain a space and joins them with ' OR '. Example: tags [red,
        // long dress, summer top] give querystring 'red long dress summer top' and phraseQuery
        // 'long dress OR summer top'.
        String querystring = "";
        String phraseQuery = "";
        if (algoTags != null && algoTags.size() > 0) {
            querystring = StringUtils.join(algoTags, " ");
            for (String tag : algoTags) {
                // split(" ").length > 1 selects tags with at least one inner space, so 'dress' is
                // skipped here while 'long dress' is kept for the phrase clause.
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
        // Branch code for the switch. 0 means no tag text at all, 1 means only single-word tags,
        // and 2 means at least one multi-word tag is present. Null or empty algoTags leave both
        // strings empty and select 0.
        if (querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 0;
        } else if (!querystring.isEmpty() && phraseQuery.isEmpty()) {
            queryType = 1;
        } else if (!querystring.isEmpty() && !phraseQuery.isEmpty()) {
            queryType = 2;
        } else {
            queryType = 3;
        }

        // combineQuery first receives the optional product clause. The switch below then adds the
        // text clauses and the sticky-item exclusion to the same bool.
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();

        // A blank product, or one equal to the literal '-.NULL.-', counts as absent and adds no
        // product clause. Otherwise a keyword lookup runs synchronously through
        // EsKeywordRelationTool and EsTool while the query is being built.
        if (StringUtils.isNotBlank(product) && !product.equals("-.NULL.-")) {
            List<String> queryWordsList = new ArrayList<>();
            queryWordsList.add(product);
            // Asks for one word-info record for the product. The loop below keeps the sameCidWords
            // list of the last returned map, or a fresh empty list when that map has no such key.
            SearchRequest searchProductRequest = EsKeywordRelationTool.newItemWordInfoTagQuery(taichiContext, queryWordsList, 1);
            List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
            List<String> sameCid = new ArrayList<>();
            for (Map<String, Object> tmp : wordResult) {
                sameCid = (List<String>) MapUtils.getObject(tmp, "sameCidWords",
                        new ArrayList<String>());
            }
            // The product itself is always appended, so the terms clause covers the product plus
            // its same-category words. Example: product 'dress' with sameCidWords [skirt, gown]
            // gives terms [skirt, gown, dress].
            sameCid.add(product);

            // A terms query on the keyword subfield needs an exact whole-value match of
            // algo_update_product. Boost 5 lifts such items above a title-only match.
            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(5);
            combineQuery.should(productQueryString);
        }

        // Title clause shared by every branch: a query_string over title (weight 2) and cid
        // (weight 1) with clause boost 2. Tie breaker 0.1 scores the best field fully and adds a
        // tenth of the other field's score.
        QueryStringQueryBuilder queryStringTitle = QueryBuilders.queryStringQuery(title)
                .field("title", 2f)
                .field("cid", 1f)
                .boost(2f)
                .tieBreaker(0.1f);
        // Every branch adds should clauses with minimumShouldMatch(1) and a must_not on the sticky
        // tradeItemId, so the anchor item never recalls itself. When present, the product clause
        // also counts toward that one required should match.
        switch (queryType) {
            case 0:
                combineQuery
                        .should(queryStringTitle)
                        .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                        .minimumShouldMatch(1);
                break;
            case 1:
                // Type 1 adds the joined tags as a query_string weighted 5 on algo_tags, 1 on
                // title and 1 on cid, with clause boost 3. Tag overlap therefore scores above a
                // plain title overlap.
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
                // Type 2 builds the same tag clause as type 1 and adds a second clause for the
                // multi-word tags.
                QueryStringQueryBuilder queryStringOne2 = QueryBuilders.queryStringQuery(querystring)
                        .field("algo_tags", 5.0f)
                        .field("title", 1f)
                        .field("cid", 1f)
                        .boost(3f)
                        .tieBreaker(0.1f);

                // The multi-word tags are weighted 4 on algo_tags and 2 on title. phraseSlop 2
                // allows phrase terms to sit up to two positions apart in a match.
                QueryStringQueryBuilder queryStringTwo = QueryBuilders.queryStringQuery(phraseQuery)
                        .field("algo_tags", 4.0f)
                        .field("title", 2f)
                        .field("cid", 1f)
                        .phraseSlop(2)
                        .boost(3f);

                // All three text clauses are should clauses, so an item can qualify through the
                // title, the tags or the multi-word tags alone.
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

        // Returns only the bool. The caller wraps it in a request and chooses size, fields and
        // sorting.
        return combineQuery;
    }

    /**
     * Recalls items by weighted product words. Each key of productBoosts becomes a term should
     * clause on algo_update_product.keyword boosted by its value, and at least one must match.
     * Example: {dress: 2.0, skirt: 1.0} matches items whose product is exactly dress or skirt,
     * with dress matches scoring about twice as high. Items in filterItemIds and items with status
     * 2 are excluded, and up to size hits return.
     */
    public static SearchRequest similarRecallByProductQuery(TaichiContext taichiContext,
                                                            List<String> filterItemIds,
                                                            Map<String, Float> productBoosts,
                                                            int size) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        // Status 2 items are dropped in this and most other recall paths, alongside the caller's
        // filter list.
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        combineQuery.mustNot(excludeQueryV1)
                .mustNot(excludeQueryV2);
        for (String key : productBoosts.keySet()) {
            // The Float is unboxed by boost(float), so every value in productBoosts must be
            // non-null.
            Float weight = productBoosts.get(key);
            QueryBuilder simQuery = QueryBuilders.termQuery("algo_update_product.keyword", key).boost(weight);
            combineQuery.should(simQuery);
        }

        // With only must_not clauses besides these should clauses, minimumShouldMatch(1) turns the
        // product words into a requirement rather than a mere boost.
        combineQuery.minimumShouldMatch(1);

        // Only tradeItemId, source, cid and discountPrice come back in _source.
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

    /**
     * Uses the same tag and title scoring as similarRecallQuery, with three differences. The
     * product is only checked for blank, filterItemIds are excluded on top of the sticky item, and
     * the method returns a complete request sized at three times rows.
     */
    public static SearchRequest similarRecallByAlgoTagsQuery(TaichiContext taichiContext,
                                                             List<String> filterItemIds,
                                                             Long stickyId, String title,
                                                             List<String> algoTags, String product) {
        // Builds querystring and phraseQuery as in similarRecallQuery. Example: tags [silk, midi
        // skirt] give 'silk midi skirt' and 'midi skirt'.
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
        // Picks the same branch codes as similarRecallQuery: 0 for no tags, 1 for single-word tags
        // only, 2 when a multi-word tag exists.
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

        // Unlike similarRecallQuery, there is no check for the '-.NULL.-' literal here, so any
        // non-blank product value, that literal included, runs the same-category lookup.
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
            // The product is appended to the last record's sameCidWords, or to a new empty list
            // when nothing came back.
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

        // The filterItemIds exclusion built here is added in every branch below, next to the
        // sticky-item exclusion.
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("tradeItemId", filterItemIds);

        // The branches mirror similarRecallQuery. Each one adds the title clause, the tag clauses
        // its code calls for, both exclusions, and minimumShouldMatch(1).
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

        // Fetches three times rows, e.g. 60 hits for rows 20, and returns itemUrl, title and
        // algo_update_product along with the ids.
        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(size * 3);
        // The algo_update_product field is part of the returned source, so later steps can compare
        // products per hit.
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "cid", "title", "itemUrl", "algo_update_product"}, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
     * Lighter more-like query. It combines the optional same-category product clause (boost 5)
     * with a multi_match of the title over origin_title (weight 2) and cid (weight 1). The sticky
     * item is excluded and at least one should clause must match. No size or fields are set here,
     * because the caller wraps the bool.
     */
    public static BoolQueryBuilder moreLikeRecallQuery(TaichiContext taichiContext, Long stickyId,
                                                       String title, String product) {
        BoolQueryBuilder combineQuery = QueryBuilders.boolQuery();
        // A product equal to the '-.NULL.-' literal is treated like a blank one and skips the
        // lookup.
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

        // multi_match with its default best_fields type scores each item by the better-matching of
        // origin_title and cid, then applies boost 2.
        MultiMatchQueryBuilder multiMatchTitle = QueryBuilders.multiMatchQuery(title)
                .field("origin_title", 2f)
                .field("cid", 1f)
                .boost(2f);

        // When the product clause exists it is a second should, so an item matching either the
        // product terms or the title qualifies.
        combineQuery
                .should(multiMatchTitle)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        return combineQuery;
    }

    /**
     * Broad more-like recall. It boosts the product clause to 500, adds a title query_string on
     * origin_title and cid, applies the allQuery exclusions and excludes the sticky item. Size is
     * five times rows. The fetched clip_imageFeatures and clip_titleFeatures are the fields the
     * EmbSort methods read when rescoring these hits.
     */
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

            // Boost 500 here, against 5 in the other more-like queries, weights a product or
            // same-category match far above the title clause's boost of 2.
            QueryBuilder productQueryString = QueryBuilders.termsQuery("algo_update_product.keyword", sameCid)
                    .boost(500);
            combineQuery.should(productQueryString);
        }

        QueryStringQueryBuilder queryStringTitle = QueryBuilders.queryStringQuery(title)
                .field("origin_title", 2f)
                .field("cid", 1f)
                .boost(2f)
                .tieBreaker(0.1f);
        // allQuery adds the status, history, itemMarks and siteMarks exclusions to the same bool
        // and returns that instance, so the product should clause built above survives the
        // reassignment.
        combineQuery = allQuery(combineQuery, filterItemIds);
        // minimumShouldMatch(1) is set after allQuery. The bool then holds only must_not clauses
        // besides the shoulds, so at least one of product or title must match.
        combineQuery
                .should(queryStringTitle)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        // Example: rows 20 fetches 100 hits together with both CLIP vectors and logisticsArea.
        sourceBuilder.size(size * 5);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "cid",
                        "title", "algo_update_product", "discountPrice", "clip_imageFeatures", "clip_titleFeatures", "logisticsArea"},
                null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Strict more-like recall. When a product is known it becomes a must clause, so only items of
     * that product or its same-category words qualify. Then either every title term must appear in
     * origin_title (AND, boost 100) or every term in cid (AND, boost 50). The named queries
     * titleString and cidString let each hit report which of the two matched.
     */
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
            // must instead of should: here the product terms restrict candidates instead of only
            // boosting them. A blank or '-.NULL.-' product leaves no such restriction.
            combineQuery.must(productQueryString);
        }

        // Operator.AND requires every analyzed term of the title to appear in origin_title. For
        // example, a four-word title needs all four words.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", title)
                .queryName("titleString")
                .boost(100)
                .operator(Operator.AND);
        // The same title text matched against cid, also with every term required but at half the
        // boost.
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", title)
                .queryName("cidString")
                .boost(50)
                .operator(Operator.AND);
        // Exclusions from allQuery are added before the text clauses, and the must product clause
        // built earlier stays in place.
        combineQuery = allQuery(combineQuery, filterItemIds);
        // minimumShouldMatch(1) forces the title or cid match in addition to the must product
        // clause, because should clauses become optional once a must clause exists.
        combineQuery
                .should(matchTitleString)
                .should(matchCidString)
                .mustNot(QueryBuilders.termQuery("tradeItemId", stickyId))
                .minimumShouldMatch(1);

        int size = taichiContext.getTaichiParam().getRows();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(combineQuery);
        sourceBuilder.from(0);
        // Example: rows 20 fetches 100 hits, with CLIP vectors and price for later reranking.
        sourceBuilder.size(size * 5);
        sourceBuilder.fetchSource(new String[]{"tradeItemId", "source", "title", "cid",
                        "algo_update_product", "discountPrice", "clip_imageFeatures", "clip_titleFeatures", "logisticsArea"},
                null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
     * Random recall. It draws a tag value from 0 to 4999, keeps only items whose algoRandomTag
     * matches it, and shuffles them with a Math.random() script sort. It fetches twice rows, e.g.
     * 40 hits for rows 20.
     */
    public static SearchRequest randomTagQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        Random random = ThreadLocalRandom.current();
        // nextInt(5000) yields 0..4999 as a string, e.g. '1234'. The match on algoRandomTag then
        // keeps only items carrying that value, so each call draws from a different subset.
        String randomTag = String.valueOf(random.nextInt(5000));
        //随机召回条件
        QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);

        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // allQuery applies the status, history, itemMarks and siteMarks exclusions before the
        // random tag filter.
        randomTagQuery = allQuery(randomTagQuery, filterItemIds);
        // The random tag sits in filter context: it restricts hits without scoring, since the
        // script sort replaces score order anyway.
        randomTagQuery.filter(matchRandomTag);
        //按照随机打分排序
        Script script = new Script("Math.random()");
        // A NUMBER script sort gives each hit a fresh random key, so the order differs between
        // calls even for the same tag.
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

    /**
     * Random recall around the detail-page context. It excludes filterItemIds and status 2,
     * narrows by the style and album operator params, shuffles with a random script sort and
     * fetches ten times rows.
     */
    public static SearchRequest styleQuery(TaichiContext taichiContext,
                                           List<String> filterItemIds) {
        TaichiParam taichiParam = taichiContext.getTaichiParam();

        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery.mustNot(excludeQueryV1);
        finalQuery.mustNot(excludeQueryV2);
        // styleFlag and albumFlag must be present as Booleans in the operator params, because a
        // missing value fails when unboxed. When a flag is true, its lists must also be non-null.
        boolean flag = (Boolean) taichiContext.getOperatorParam("styleFlag");
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");
            // A non-empty sCidList adds a must terms clause on sCids, and a non-empty
            // sourceTagList adds one on source. An item then needs one value from each list that
            // is present.
            if (!sCidList.isEmpty()) {
                QueryBuilder sCidQuery = QueryBuilders.termsQuery("sCids", sCidList);
                finalQuery.must(sCidQuery);
            }
            if (!sourceTagList.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", sourceTagList);
                finalQuery.must(sourceQuery);
            }
        }

        // The album list adds another must on source. If sourceTagList also applied, an item's
        // source has to appear in both lists.
        boolean albumFlag = (Boolean) taichiContext.getOperatorParam("albumFlag");
        if (albumFlag) {
            List<String> relatedSourceIds = (List<String>) taichiContext.getOperatorParam("relatedSourceIds");
            if (!relatedSourceIds.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", relatedSourceIds);
                finalQuery.must(sourceQuery);
            }
        }

        //按照随机打分排序
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // Example: rows 20 fetches 200 shuffled hits, each with id, source, cid and price only.
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(finalQuery)
                .sort(sortBuilder)
                .from(0)
                .size(taichiParam.getRows() * 10)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);

        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
    * Builds Elasticsearch search requests for item search.
    */

    public static SearchRequest homeSpecialWeightQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        // Home-feed draw with a time-limited tag rule. It excludes filterItemIds and status 2,
        // shuffles with a random script sort and returns rows hits.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int size = taichiParam.getRows();
        //配置中国风标签权重的过期时间
        long business_end_time_millis = 1651334400000l;
        //中国风标签的商品权重加成
        QueryBuilder brandWeighted = QueryBuilders.termQuery("brand_business_tag", 1);
        // Both tag clauses test for the value 1 on their respective fields.
        QueryBuilder itemWeighted = QueryBuilders.termQuery("business_tag", 1);
        //传过来的商品id去掉
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        //下线商品的去掉
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        // The must_not exclusions never affect scoring, and with the random sort the score is
        // unused anyway.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().mustNot(excludeQueryV1).mustNot(excludeQueryV2);
        // Compares the current epoch milliseconds with the fixed end timestamp above. Once the
        // clock passes that value, the tag clauses are no longer added.
        long current_time = System.currentTimeMillis();
        //标签过期时间判断
        if (current_time < business_end_time_millis) {
            // The bool has only must_not clauses besides these, so minimumShouldMatch(1) makes the
            // two shoulds a requirement: an item needs brand_business_tag 1 or business_tag 1.
            // Because the random sort ignores scores, the clauses act only as that requirement,
            // not as a ranking boost.
            finalQuery.should(brandWeighted).should(itemWeighted).minimumShouldMatch(1);
        }
        // The random script order and size rows apply in both time windows.
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
                .query(finalQuery)
                .sort(sortBuilder)
                .from(0)
                .size(size)
                .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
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
        // Home-feed draw with two modes. A positive source param gives an admin-weighted list for
        // that source; any other value gives a random draw from items marked siteMarks '1'. Style
        // and album narrowing from the operator params applies in both modes.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int size = taichiParam.getRows();
        // source comes from the request params and defaults to -1 when missing, so only an
        // explicit positive value selects the weighted mode.
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);

        // The adminWeight > 0 and siteMarks '1' clauses are built up front, but each is used in
        // only one of the two branches below.
        QueryBuilder filterWeighted = QueryBuilders.rangeQuery("adminWeight").gt(0);
        QueryBuilder siteWeighted = QueryBuilders.matchQuery("siteMarks", "1");
        QueryBuilder excludeQueryV1 = QueryBuilders.termsQuery("tradeItemId", filterItemIds);
        QueryBuilder excludeQueryV2 = QueryBuilders.termQuery("status", 2);
        // filterItemIds holds items already delivered in the time window and ranking items, and
        // both they and status 2 items stay out of every result here.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().mustNot(excludeQueryV1).mustNot(excludeQueryV2);

        // 商详风格召回结果
        boolean flag = (boolean) taichiContext.getOperatorParam("styleFlag");
        // styleFlag must be set, because the cast to primitive boolean fails on null. When it is
        // true, sCidList and sourceTagList must be non-null.
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");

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
        // albumFlag must also be set. A non-empty relatedSourceIds list requires the item's source
        // to be one of them.
        if (albumFlag) {
            List<String> relatedSourceIds = (List<String>) taichiContext.getOperatorParam("relatedSourceIds");
            if (!relatedSourceIds.isEmpty()) {
                QueryBuilder sourceQuery = QueryBuilders.termsQuery("source", relatedSourceIds);
                finalQuery.must(sourceQuery);
            }
        }
        SearchSourceBuilder sourceBuilder;
        // With a source, hits are filtered to that source and to a positive adminWeight, filterMap
        // is applied, and the hits are sorted by adminWeight descending. Without one, only items
        // marked siteMarks '1' remain, in random order.
        if (source > 0) {

            // The source is sent as its string form, e.g. 12 becomes '12', for the term filter.
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
            finalQuery.filter(filterWeighted);
            //筛选器
            Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
            // A null or empty filterMap leaves the query unchanged. Otherwise
            // SearchFilterTool.filterSplit returns the bool used from here on.
            if (null != filterMap && filterMap.size() >= 1) {
                finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
            }
            // The field sort on adminWeight replaces relevance order, so rows items with the
            // largest weight come back first.
            sourceBuilder = SearchSourceBuilder
                    .searchSource()
                    .query(finalQuery)
                    .sort("adminWeight", SortOrder.DESC)
                    .from(0)
                    .size(size)
                    .fetchSource(new String[]{"tradeItemId", "source", "cid", "discountPrice"}, null);
        } else {
            // siteMarks '1' sits in filter context and restricts without scoring; ordering comes
            // only from the random sort.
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
     * Fetches the pinned items listed in the topItemIds operator param, minus filterItemIds and
     * status 2 items, in random order.
     */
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
        // topItemIds must be non-null. A non-empty list adds a must terms clause. An empty one
        // adds nothing, but the size below then becomes 0, so the request returns no hits.
        if (!topItemIds.isEmpty()) {
            QueryBuilder topItemIdsQuery = QueryBuilders.termsQuery("tradeItemId", topItemIds);
            finalQuery.must(topItemIdsQuery);
        }
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // The size equals the pinned id count, e.g. 3 ids fetch at most 3 hits, so every pinned
        // item that survives the exclusions comes back.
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
        // Search-page counterpart of homeWeightQuery. It always asks for 100 hits and skips the
        // style and album params.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // A fixed page of 100 hits, independent of rows.
        int size = 100;//item_search检索出来的itemid一页100个
        // source defaults to -1, which selects the random siteMarks branch.
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        QueryBuilder filterWeighted = QueryBuilders.rangeQuery("adminWeight").gt(0);
        QueryBuilder siteWeighted = QueryBuilders.matchQuery("siteMarks", "1");
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        // Uses allQuery, so besides status 2 and history it also drops itemMarks 1 and siteMarks 3
        // items, which homeWeightQuery keeps.
        finalQuery = allQuery(finalQuery, filterItemIds);
        SearchSourceBuilder sourceBuilder;
        // The two branches match homeWeightQuery: an adminWeight sort for a given source, or a
        // random order over siteMarks '1' items otherwise.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
            finalQuery.filter(filterWeighted);
            //筛选器
            Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
            // Logs the filter map at warn level on every call that has a source.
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
            // Without a source, siteMarks '1' items are drawn at random, up to 100.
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
        // Random search fill. An explicit source or filterMap narrows the candidates; only when
        // neither is given is a random algoRandomTag slice used. Hits come back shuffled, 100 at a
        // time, with only tradeItemId and source.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        Integer rowsNum = (Integer) taichiContext.getOperatorParam("rowsNum");
        String[] flFields = {"tradeItemId", "source"};
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // Starts from allQuery, so the status, history, itemMarks and siteMarks exclusions apply
        // first.
        randomTagQuery = allQuery(randomTagQuery, filterItemIds);
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        log.warn("randomFilterMap:{}", filterMap);
        // flag records whether an explicit restriction (source or filterMap) exists. The random
        // tag slice is added only without one, so a filtered search shuffles its full filtered
        // set.
        boolean flag = false;
        if (source > 0) {
            flag = true;
            // A positive source adds a source filter and marks the request as restricted.
            randomTagQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        if (null != filterMap && filterMap.size() >= 1) {
            flag = true;
            // A filterMap with at least one entry replaces the bool with the result of filterSplit
            // and also marks the request as restricted.
            randomTagQuery = SearchFilterTool.filterSplit(randomTagQuery, filterMap);

        }
        if (!flag) {
            Random random = new Random();
            // Draws a tag from 0..4999 the same way as randomTagQuery, but from a new Random
            // instead of ThreadLocalRandom.
            String randomTag = String.valueOf(random.nextInt(5000));
            QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);
            randomTagQuery.filter(matchRandomTag);
        }
        // Script sort on Math.random() shuffles whichever candidates remain.
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // Always 100 hits, each returning only tradeItemId and source.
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
        // Uses the same restriction and random-tag logic as searchRandomQuery. The returned fields
        // come from the flFields operator param, and the size depends on vipRowsParam.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Long source = MapUtils.getLong(taichiParam.getParams(), "source", -1L);
        // vipRowsParam must be set, because it is unboxed in the size expression below.
        Integer rowsParam = (Integer) taichiContext.getOperatorParam("vipRowsParam");
        // flFields must be a String array placed in the operator params by an earlier step.
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // allQuery exclusions come first, then the source filter or filterMap, and the random tag
        // only if neither applied.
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
        // Without a source or filter, a random algoRandomTag value from 0..4999 limits the
        // candidates.
        if (!flag) {
            Random random = new Random();
            String randomTag = String.valueOf(random.nextInt(5000));
            QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);
            randomTagQuery.filter(matchRandomTag);
        }
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // rowsParam above 2 fetches 2000 hits, otherwise twice rows. Example: rowsParam 3 gives
        // 2000, and rowsParam 2 with rows 20 gives 40.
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

    /**
     * Keyword search with paging. It combines several text clauses over title, cid and algo_tags
     * with a business score script, and takes from and size from offset and rows.
     */
    public static SearchRequest searchItemSpecialQuery(TaichiContext taichiContext, Integer source, String queryWords) {
        // offset and rows from TaichiParam drive from() and size() below.
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        int offset = taichiParam.getOffset();
        int size = taichiParam.getRows();
        // 1.title匹配curQuery
        QueryBuilder matchTitleQueryString = QueryBuilders.queryStringQuery(queryWords).field("title", 10.0f).queryName("titleQueryString");
        // The phrase clauses, with slop 2 and boost 20, rank near-exact phrase matches above the
        // looser query_string clauses weighted 10.
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", queryWords).queryName("titlePhrase").boost(20.0f).slop(2);
        // 2.cid匹配curQuery
        QueryBuilder matchCidQueryString = QueryBuilders.queryStringQuery(queryWords).queryName("cidQueryString").field("cid", 10.0f);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", queryWords).queryName("cidPhrase").boost(20.0f).slop(2);
        // The algo_tags OR match lets any query word found in the tags add a small score at boost
        // 1.
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", queryWords).operator(Operator.OR).boost(1.0f);
        //4.过滤性的字段
        QueryBuilder excludeQuery = QueryBuilders.termQuery("status", 2);
        // source > 0 is a should clause. With no must or filter present, Elasticsearch requires
        // one should to match, so any item with a positive source qualifies even without a text
        // match, and text matches only raise its score.
        QueryBuilder baseQuery = QueryBuilders.rangeQuery("source").gt(0);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                .mustNot(excludeQuery)
                .should(matchTitlePhrase)
                .should(matchTitleQueryString)
                .should(matchCidQueryString)
                .should(matchCidPhrase)
                .should(matchTag)
                .should(baseQuery);
        // A positive source adds a must clause. Once a must exists the should clauses become
        // optional, so they only affect ranking.
        if (source > 0) {
            finalQuery.must(QueryBuilders.termQuery("source", source.toString()));
        }
        // Parameters handed to the painless script; the script text below reads params.upfactor
        // and params.downfactor.
        Map<String, Object> params = new HashMap<>();
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        params.put("downfactor", 100000000);
        // Script rule: if adminWeight exists and is positive, the score becomes score *
        // adminWeight * 5 and the script returns. Otherwise siteMarks 1 multiplies by 5 and
        // siteMarks 2 divides by 100000000. Example: _score 2.0 with adminWeight 3 gives 30; with
        // no adminWeight and siteMarks [1] it gives 10.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        stringBuilder.append("if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        // siteMarks 1 is checked before 2, so an item carrying both gets the boost. The values are
        // compared as longs (1L, 2L).
        stringBuilder.append("if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} ");

        stringBuilder.append("return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        // script_score wraps the bool. The script sees the bool's relevance as _score, and its
        // return value becomes the hit score.
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);

        // from(offset) pages through results, e.g. offset 40 with rows 20 returns hits 41 to 60.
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
        // specialQueryWords must be non-null. Only for 'cellphone' does filterString become a
        // title match on the product words. Otherwise it stays an empty bool, which matches every
        // document, so the post filter at the end narrows nothing.
        if (specialQueryWords.equals("cellphone")) {
            // This title match uses the default OR operator, so any one product word in the title
            // passes the cellphone post filter.
            filterString = QueryBuilders.matchQuery("title", productQueryWords);
        }
        //1. algo_update_product.keyword 匹配品类词
        QueryBuilder productDistinctQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productQueryWords).boost(20.0f);
        //商品信息字段匹配
        //1. title匹配不带品类词的查询词
        QueryBuilder matchTitleQueryString = QueryBuilders.queryStringQuery(distinctQueryWords).field("title", 10.0f)
                .queryName("titleQueryString").defaultOperator(Operator.AND);
        // The title and cid clauses use the query words without the product words, and
        // Operator.AND requires all of them.
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctQueryWords).queryName("titlePhrase").boost(20.0f).slop(2);
        //2. cid匹配不带品类词的查询词
        QueryBuilder matchCidQueryString = QueryBuilders.queryStringQuery(distinctQueryWords).queryName("cidQueryString").field("cid", 10.0f).defaultOperator(Operator.AND);
        // The cid phrase clause uses the same slop 2 and boost 20 as the title phrase.
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctQueryWords).queryName("cidPhrase").boost(20.0f).slop(2);
        //3. 针对tag字段做匹配
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", distinctQueryWords).operator(Operator.AND).boost(1.0f);
        //4. 商品/品类 匹配品类词
        QueryBuilder productQueryString = QueryBuilders.matchQuery("algo_update_product", productQueryWords).operator(Operator.AND).boost(5.0f);
        //关联词降权匹配
        //5.1 title匹配关联词
        QueryBuilder associativeTitleQueryString = QueryBuilders.queryStringQuery(associativeQueryWords).field("title", 0.1f).defaultOperator(Operator.AND);
        // The associative-word clauses carry weights 0.1 and 0.2, far below the main 10 and 20, so
        // items found only through related words rank after direct matches.
        QueryBuilder associativeTitlePhrase = QueryBuilders.matchPhraseQuery("title", associativeQueryWords).boost(0.2f).slop(2);
        //5.2 cid匹配关联词
        QueryBuilder associativeCidQueryString = QueryBuilders.queryStringQuery(associativeQueryWords).field("cid", 0.1f).defaultOperator(Operator.AND);
        QueryBuilder associativeCidPhrase = QueryBuilders.matchPhraseQuery("cid", associativeQueryWords).boost(0.2f).slop(2);
        //6 过滤性的字段
        QueryBuilder excludeQuery = QueryBuilders.termQuery("status", 2);
        // historyList items are excluded by tradeItemId.
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        //7 标题中含品类词（OR匹配）
        QueryBuilder productMoreQueryString = QueryBuilders.matchQuery("title", productQueryWords).operator(Operator.OR).boost(0.05f);


        // At least one should clause must match. Boosts run from 500 for the special category tag
        // down to 0.05 for a single product word in the title.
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
        // A positive source filters to that source without scoring.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        // Same parameter set as searchItemSpecialQuery, with the same roles.
        Map<String, Object> params = new HashMap<>();
        //提权标记
        params.put("upmark", 1);
        //提权系数
        params.put("upfactor", 5);
        //降权标记
        params.put("downmark", 2);
        //降权系数
        params.put("downfactor", 100000000);
        // The rescoring script matches searchItemSpecialQuery: a positive adminWeight multiplies
        // by adminWeight * 5, siteMarks 1 multiplies by 5, and siteMarks 2 divides by 100000000.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        stringBuilder.append("if (doc['adminWeight'].size()>0){if(doc['adminWeight'].value>0){return score*doc['adminWeight'].value*params.upfactor}} ");
        stringBuilder.append("if (doc['siteMarks'].size()>0) {if (doc['siteMarks'].contains(1L)) {return score*params.upfactor;} if (doc['siteMarks'].contains(2L)) {return score/params.downfactor;}} ");

        stringBuilder.append("return score;");
        Script script = new Script(ScriptType.INLINE, "painless", stringBuilder.toString(), params);
        // The script score wraps the bool, so excluded and unmatched items never reach the script.
        QueryBuilder queryString = QueryBuilders.scriptScoreQuery(finalQuery, script);

        // from is fixed at 0 and size is the caller's rows, so there is no paging, unlike
        // searchItemSpecialQuery.
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(queryString);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        // postFilter runs after scoring, so the cellphone title check trims hits without changing
        // their scores.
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
        // Builds a term vectors request for an artificial document whose title and cid both hold
        // titleStr, so the index analyzers tokenize the text as they would a stored item. Term
        // statistics are requested too, which adds index-wide term frequencies to the response. An
        // IOException from the JSON builder is rethrown unchecked.
        XContentBuilder builder = null;
        try {
            // 构建设置term_vector请求
            builder = XContentFactory.jsonBuilder()
                    .startObject()
                    .field("title", titleStr)
                    .field("cid", titleStr)
                    .endObject();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        // The request names the index but no document id, so the artificial document built above
        // is analyzed instead of a stored one.
        TermVectorsRequest termVectorsRequest = new TermVectorsRequest("item_search", builder);
        // Only title and cid are analyzed and returned.
        termVectorsRequest.setFields("title", "cid");
        termVectorsRequest.setTermStatistics(true);
        return termVectorsRequest;
    }

  


	/**
	 * Builds the main structured match from the parsed query parts. A brand group, a product group
	 * with an end-word group, and an attribute group are each added as a must with
	 * minimumShouldMatch(1), followed by the shared exclusions, the valid_flag exclusion, the
	 * source filter and filterMap. A blank part adds no group, so a query with only product words
	 * is not constrained by brand or attributes.
	 */
	public static BoolQueryBuilder searchOthersMatchQuery(TaichiContext taichiContext,
																 Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String  productWords,String oriProductWords,
																 String othersWords, List<String> historyList) {

		// Each part gets its own sub-bool, so its minimumShouldMatch stays local: a brand match
		// cannot satisfy the product or attribute requirement.
		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

		//分别求出must中每个参数的子query，每个参数可以是一个bool，也可以只是一个单条件
		if (StringUtils.isNotBlank(brandWords)) { // 品牌分词不为空时
			// An exact brand match on the normalized keyword field weighs 100, and brand synonyms
			// 40.
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			// synonymWordsMap must be non-null. Only a key equal to the whole brandWords string
			// triggers brand synonyms, so a key covering part of a multi-word brand is ignored
			// here.
			if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) { // 同义词不为空，且品牌分词在同义词中
				List<String> value = synonymWordsMap.get(brandWords);
				for (String word : value) {
					// getReplace is called with brandWords as both text and key, and with each
					// synonym as the replacement.
					String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
					QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
					finalBrandQuery.should(newBrandWordsQueryString);
				}
			}
			// Only when product words also exist may the brand appear as a phrase in origin_title
			// (boost 10, synonyms 5). Without product words, the brand has to match the brand
			// field itself.
			if (StringUtils.isNotBlank(productWords)) { // 品牌分词、品类分词都不为空时，品牌分词匹配原标题，即候选标题
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) { // 同义词不为空，且品牌分词在同义词中
					List<String> value = synonymWordsMap.get(brandWords);
					for (String word : value) {
						String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
						QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5);
						finalBrandQuery.should(newBrandWordsQueryString);
					}
				}
			}
			// At least one brand clause must match, and the group is a must, so items of other
			// brands drop out.
			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		/**
		 * query描述处理逻辑：商品分词/➕同义词/结尾词
		 */
		if (StringUtils.isNotBlank(productWords)) {  // 品类分词不为空时
			// An exact product match on algo_update_product.keyword weighs 100.
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			List<String> endProductList = new ArrayList<>();
			// oriProductWords must be non-null when productWords is set. Its last space-separated
			// word is the end word, e.g. 'red running shoes' gives 'shoes'.
			List<String> productList = Arrays.asList(oriProductWords.split(" "));
			endProductList.add(productList.get(productList.size() - 1));
			// Product synonyms also need a key equal to the whole oriProductWords string.
			if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) { // 同义词不为空、且库中有品类词
				List<String> value = synonymWordsMap.get(oriProductWords);
				for (String word : value) {
					String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);
					// The end word of each synonym rewrite is read before the sort below, which
					// reorders this same list.
					List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
					endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
					// Words are sorted alphabetically before the exact keyword match, e.g. 'shoes
					// running' becomes 'running shoes'.
					Collections.sort(newProductWordsList);
					newProductWords = StringUtils.join(newProductWordsList," ").trim();
					QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
					finalProductQuery.should(newProductWordsQueryString);
				}
			}
			finalProductQuery.minimumShouldMatch(1);
			// The product group is a must: the item's product must equal one of the exact or
			// rewritten product strings.
			finalQuery.must(finalProductQuery);
			// endProductList always holds the end word of oriProductWords, so this group is always
			// added: the item's algo_update_product_end.keyword must equal one of the end words.
			if (!endProductList.isEmpty()) { // 结尾词不为空
				for (String productEnd : endProductList) {
					QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100);// 结尾词分词
					finalProductEndQuery.should(productEndQueryString);
				}
				finalProductEndQuery.minimumShouldMatch(1);
				finalQuery.must(finalProductEndQuery);
			}

		}

		/**
		 * query描述处理逻辑：实体词/➕同义词/场景词/风格词/颜色词
		 */
		if (StringUtils.isNotBlank(othersWords)) { // 属性分词不为空
			// Attribute words must all appear in origin_title (boost 30) or all in categoryIds
			// (boost 20).
			MatchQueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchTitleString);
			MatchQueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20)
				 .operator(Operator.AND);
			finalAttributeQuery.should(matchCidString);
			// Here synonyms are found by substring: any key contained in othersWords yields one
			// rewrite per synonym, weighted 25 and 15. String.contains also finds a key inside a
			// longer word, e.g. 'red' within 'reddish'.
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (othersWords.contains(key)) { // query的属性词包含同义词的键
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) { // 替换属性词中同义词键为同义词库中的值
							String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
							MatchQueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchTitleString);
							MatchQueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchCidString);
						}
					}
				}
			}
			// One attribute clause must match, and the group is a must, so every attribute has to
			// be present in title or category, directly or through a synonym.
			finalAttributeQuery.minimumShouldMatch(1);
			finalQuery.must(finalAttributeQuery);
		}
		// allSearchQuery adds the status, history, mark, source-88 and opposite-word exclusions.
		// Here the opposite words come from othersWords, and source must be non-null.
		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
		QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
		finalQuery.mustNot(validItemQuery); // 排除valid_flag=1的item

        // A positive source restricts hits to that source after the other rules.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

		// The filterMap from the request params narrows the final bool through
		// SearchFilterTool.filterSplit when it has at least one entry.
		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}

		return finalQuery;
	}

	/**
	 * Restricts recall to the ids in validIdList, applying only the shared exclusions, the source
	 * filter and filterMap; opposite words come from distinctWords. With an empty validIdList the
	 * terms must matches nothing, so no hits return.
	 */
	public static BoolQueryBuilder searchNegativeMatchQuery(TaichiContext taichiContext,
															Integer source,
															Map<String, List<String>> synonymWordsMap,
															String distinctWords,
															List<String> historyList,
															List<String> validIdList
														) {

		QueryBuilder validIdQuery = QueryBuilders.termsQuery("tradeItemId", validIdList);

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		// allSearchQuery runs on the empty bool first, and the id restriction is added after it.
		finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);
		finalQuery.must(validIdQuery);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}
		return finalQuery;
	}

	/**
	 * Looser fallback to searchOthersMatchQuery. Synonyms are found by substring in the brand and
	 * product strings, the brand may match origin_title with all its terms instead of as a phrase,
	 * and the product requirement can be met in two ways. No attribute group is built, though
	 * othersWords still drives the opposite-word exclusion.
	 */
	public static BoolQueryBuilder searchProductBottomMatchQuery(TaichiContext taichiContext,
																 Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String productWords,String oriProductWords,
																 String othersWords, List<String> historyList) {

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

		// 品牌词Match：品牌名/同义词至少满足一个
		if (StringUtils.isNotBlank(brandWords)) {
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			if (!synonymWordsMap.isEmpty()) {
				for (String key : synonymWordsMap.keySet()) {
					// Any synonym key contained in brandWords yields rewrites, so a multi-word
					// brand can match with one part swapped.
					if (brandWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
							QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
							finalBrandQuery.should(newBrandWordsQueryString);
						}
					}
				}
			}

			if (StringUtils.isNotBlank(productWords)) {
				// All brand terms must appear in origin_title, in any order, at boost 10.
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (brandWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
								QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5);
								finalBrandQuery.should(newBrandWordsQueryString);
							}
						}
					}
				}
			}
			// The brand group is a must, so one of the brand field, title or synonym clauses has
			// to match.
			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		// 商品词Match：1. 商品词/同义词Match上context 2. 商品词最后一个词/同义词Match结尾词且商品词/同义词Match原标题
		if (StringUtils.isNotBlank(productWords)) {
			// Path one: the exact product, or a sorted synonym rewrite, on
			// algo_update_product.keyword.
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			List<String> endProductList = new ArrayList<>();
			List<String> productList = Arrays.asList(oriProductWords.split(" "));
			// The end word of oriProductWords is always the first entry, e.g. 'wool coat' gives
			// 'coat'.
			endProductList.add(productList.get(productList.size() - 1));
			if (!synonymWordsMap.isEmpty()) {
				for (String key : synonymWordsMap.keySet()) {
					if (oriProductWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word).trim();
							List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
							endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
							Collections.sort(newProductWordsList);
							newProductWords = StringUtils.join(newProductWordsList," ").trim();
							QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
							finalProductQuery.should(newProductWordsQueryString);
						}
					}
				}
			}
			finalProductQuery.minimumShouldMatch(1);
			// The exact-product group becomes one should of finalProductFinalQuery rather than a
			// direct must.
			finalProductFinalQuery.should(finalProductQuery);


			// Path two requires both an end-word match and all product words in origin_title
			// (boost 100, synonym rewrites 10). It is always built, because endProductList holds
			// at least the original end word.
			if (!endProductList.isEmpty()) { // 结尾词不为空
				for (String productEnd : endProductList) {
					QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100);// 结尾词分词
					finalProductEndQuery.should(productEndQueryString);
				}
				finalProductEndQuery.minimumShouldMatch(1);

				QueryBuilder productContainQueryString = QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND).boost(100);
				finalProductContainQuery.should(productContainQueryString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (productWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
								QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery("origin_title", newProductWords).operator(Operator.AND).boost(10);
								finalProductContainQuery.should(newProductContainQueryString);
							}
						}
					}
				}

				finalProductContainQuery.minimumShouldMatch(1);

				// finalProductSpecialQuery holds the two musts. It and the exact-product group are
				// the shoulds of finalProductFinalQuery, so either path satisfies the requirement.
				// Example: an item whose product field differs but whose end word is 'shoes' and
				// whose title has 'running shoes' still passes.
				finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);
				finalProductFinalQuery.should(finalProductSpecialQuery);
			}

			// At least one of the two product paths must hold, and the whole block is a must of
			// the final query.
			finalProductFinalQuery.minimumShouldMatch(1);
			finalQuery.must(finalProductFinalQuery);
		}

		// Opposite words are taken from othersWords. The valid_flag exclusion used by
		// searchOthersMatchQuery is not added here.
		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);

		if (source > 0) {
			finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
		}

		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}

		return finalQuery;
	}

	/**
	 * Same-category recall. Any word of sameProductList may match the product keyword, while the
	 * brand and attribute groups work as in searchProductBottomMatchQuery. The brand title match
	 * is offered only when sameProductList is non-empty.
	 */
	public static BoolQueryBuilder searchSameCidMatchQuery(TaichiContext taichiContext,
																  Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, List<String> sameProductList,
																  String othersWords, List<String> historyList) {

		BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
		BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

		//分别求出must中每个参数的子query，每个参数可以是一个bool，也可以只是一个单条件
		if (StringUtils.isNotBlank(brandWords)) { // 品牌分词不为空时
			QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
			finalBrandQuery.should(brandWordsQueryString);
			// Brand synonyms are found by substring containment of each key in brandWords.
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (brandWords.contains(key)) {
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) {
							String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
							QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
							finalBrandQuery.should(newBrandWordsQueryString);
						}
					}
				}
			}

			// With same-category words present, the brand may also appear in origin_title with all
			// its terms (boost 10, synonyms 5).
			if (!sameProductList.isEmpty()) { // 有同品类商品词时，品牌分词匹配原标题
				QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10);
				finalBrandQuery.should(brandWordsQueryNewString);
				if (!synonymWordsMap.isEmpty()) {
					for (String key : synonymWordsMap.keySet()) {
						if (brandWords.contains(key)) {
							List<String> value = synonymWordsMap.get(key);
							for (String word : value) {
								String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
								QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5);
								finalBrandQuery.should(newBrandWordsQueryString);
							}
						}
					}
				}
			}

			finalBrandQuery.minimumShouldMatch(1);
			finalQuery.must(finalBrandQuery);
		}

		/**
		 * 同品类召回
		 */
		for (String productWords : sameProductList) { // 每个同品类商品词
			// Each same-category word is an exact keyword should clause at boost 100, so matching
			// any one of them is enough.
			QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
			finalProductQuery.should(productWordsQueryString);
			finalProductQuery.minimumShouldMatch(1);
		}
		// With an empty sameProductList the product group is an empty bool, which matches every
		// document, so no product restriction applies.
		finalQuery.must(finalProductQuery);

		/**
		 * query描述处理逻辑：实体词/➕同义词/场景词/风格词/颜色词
		 */
		QueryReWriteTool.attributeJudge(othersWords);
		if (StringUtils.isNotBlank(othersWords)) { // 属性分词不为空
			// Attribute words must appear in full in origin_title (30) or categoryIds (20).
			// Substring synonym keys add rewrites at 25 and 15.
			MatchQueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchTitleString);
			MatchQueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20)
				.operator(Operator.AND);
			finalAttributeQuery.should(matchCidString);
			if (!synonymWordsMap.isEmpty()) { // 同义词不为空
				for (String key : synonymWordsMap.keySet()) {
					if (othersWords.contains(key)) { // query的属性词包含同义词的键
						List<String> value = synonymWordsMap.get(key);
						for (String word : value) { // 替换属性词中同义词键为同义词库中的值
							String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
							MatchQueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchTitleString);
							MatchQueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15)
								.operator(Operator.AND);
							finalAttributeQuery.should(newMatchCidString);
						}
					}
				}
			}
			finalAttributeQuery.minimumShouldMatch(1);
			finalQuery.must(finalAttributeQuery);
		}

		// Shared exclusions follow, with opposite words taken from othersWords.
		finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
		if (source > 0) {
			finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
		}

		Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
		if (null != filterMap && filterMap.size() >= 1) {
			finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
		}

		return finalQuery;
	}




    /**
     * Variant of searchOthersMatchQuery in which the product words match the analyzed
     * algo_update_product field with every term required, instead of the exact keyword. The
     * end-word group stays a separate must, so an item needs both the product terms and a matching
     * end word. Brand and product synonyms use exact whole-string keys; attribute synonyms use
     * substring keys.
     */
    public static BoolQueryBuilder searchEndContainMatchQuery(TaichiContext taichiContext, Integer source,
                                                                     Map<String, List<String>> synonymWordsMap, String brandWords,
                                                                     String productWords, String oriProductWords, String othersWords,
                                                                     List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0F);
            finalBrandQuery.should(brandWordsQueryString);
            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                List<String> value = synonymWordsMap.get(brandWords);
                for (String word : value) {
                    String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                    QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40.0F);
                    finalBrandQuery.should(newBrandWordsQueryString);
                }
            }
            if (StringUtils.isNotBlank(productWords)) {
                // With product words present, the brand may also match as a phrase in origin_title
                // at boost 10.
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10.0F);
                finalBrandQuery.should(brandWordsQueryNewString);
                if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5.0F);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }
        if (StringUtils.isNotBlank(productWords)) {
            List<String> endProductList = new ArrayList<>();
            List<String> productList = Arrays.asList(oriProductWords.split(" "));
            // The end word of the original product words is collected before any synonym rewrite.
            endProductList.add(productList.get(productList.size() - 1));
            // Operator.AND on the analyzed field requires every product term, in any order.
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product", productWords).
                    operator(Operator.AND).boost(100.0F);
            finalProductQuery.should(productWordsQueryString);
            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) {
                List<String> value = synonymWordsMap.get(oriProductWords);
                for (String word : value) {
                    String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);
                    List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                    endProductList.add(newProductWordsList.get(newProductWordsList.size() - 1));
                    Collections.sort(newProductWordsList);
                    newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                    // Synonym rewrites are sorted alphabetically like the others, but here they
                    // also go to the analyzed field with every term required, at boost 40.
                    QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product", newProductWords).
                            operator(Operator.AND).boost(40.0F);
                    finalProductQuery.should(newProductWordsQueryString);
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
            // The end-word group is always added, because the list starts with the original end
            // word.
            if (!endProductList.isEmpty()) {
                for (String productEnd : endProductList) {
                    QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100.0F);
                    finalProductEndQuery.should(productEndQueryString);
                }
                finalProductEndQuery.minimumShouldMatch(1);
                finalQuery.must(finalProductEndQuery);
            }
        }
        // Attribute words must all appear in origin_title (30) or categoryIds (20).
        if (StringUtils.isNotBlank(othersWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords)
                    .queryName("titleString").boost(30.0F).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords)
                    .queryName("cidString").boost(20.0F).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords)
                                    .queryName("titleString").boost(25.0F).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords)
                                    .queryName("cidString").boost(15.0F).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }
        finalQuery = allSearchQuery(finalQuery, historyList, source, othersWords);
        // Items with valid_flag 1 are dropped, as in searchOthersMatchQuery.
        QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
        finalQuery.mustNot(validItemQuery);
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
        if(null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    /**
     * Builds a query that drops entity words from the end until the query's embedding strays too
     * far. The candidate strings are prefixes of the product words plus recognized entity values,
     * each scored against queryEmb. The kept strings must appear in full in origin_title; brand,
     * product and end-word groups and the exclusions are then layered on as musts.
     */
    public static BoolQueryBuilder searchNerDropMatchQuery(TaichiContext taichiContext, Integer source,
                                                                  Map<String, List<String>> synonymWordsMap, String productWords,
                                                                  String oriProductWords,  Map<String, String> nerResult,
                                                                  String distinctWords, String productEnd, String brandWords,
                                                                  String othersWords,
                                                                  List<String> historyList, List<Float> queryEmb ) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        // The order of entity types decides which words are dropped first: place values go first,
        // brand values last, and the product words are never dropped.
        List<String> nerNameList = Arrays.asList("brand", "pattern", "material", "style", "color", "occasion", "season", "place");
        List<String> nerResList = new ArrayList<>();
        // consumer values arrive '#'-separated and are joined onto the product words, e.g. product
        // 'dress' with consumer 'women#girls' gives 'dress women girls'.
        String consumer = StringUtils.join(MapUtils.getString(nerResult, "consumer", "").split("#"), " ");
        if (StringUtils.isNotBlank(consumer)) {
            nerResList.add(oriProductWords + " " + consumer);
        } else {
            nerResList.add(oriProductWords);
        }
        for (String word : nerNameList) {
            // Each entity type present in nerResult adds its '#'-separated values as one
            // space-joined entry; missing or blank types add nothing.
            String wordRes = MapUtils.getString(nerResult, word, "");
            if (StringUtils.isNotBlank(wordRes)) {
                nerResList.add(StringUtils.join(wordRes.split("#"), " "));
            }
        }
        List<String> queryList = new ArrayList<>();
        // queryList holds prefixes from longest to shortest. Example: entries [dress, floral, red]
        // give 'dress floral red', 'dress floral', 'dress'.
        for (int i = 0; i < nerResList.size(); i++) {
            List<String> newNerResList = nerResList.subList(0, nerResList.size() - i);
            queryList.add(StringUtils.join(newNerResList, " "));
        }
        // The loop below reads vectors by the same index as queryList, so the i-th vector scores
        // the i-th prefix.
        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(queryList);
        List<String> remainQueryList = new ArrayList<>();
        // keep the longest queries whose embedding stays similar to the original query
        for (int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0f;
            for (int j = 0;j < nowEmb.size(); j++) {
                // Dot product with queryEmb. The first score under 0.5 stops the loop, so only an
                // unbroken run from the longest prefix is kept; e.g. scores 0.7, 0.4, 0.9 keep
                // just the first prefix.
                score = score + nowEmb.get(j) * queryEmb.get(j);
            }
            if (score < 0.5) {
                break;
            } else {
                remainQueryList.add(queryList.get(i));
            }
        }
        // When even the longest prefix scores under 0.5, the whole distinctWords string is used
        // instead.
        if (remainQueryList.isEmpty()) {
            remainQueryList.add(distinctWords);
        }
        for (String queryWord : remainQueryList) {
            // Each kept string must match origin_title with all its terms. No boost is set, so
            // these clauses weigh the same.
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery("origin_title", queryWord).operator(Operator.AND);
            finalNerQuery.should(nerWordsQueryString);
            // Synonym variants: for a contained key and each of its synonyms, the inner loop over
            // all keys adds the single-key rewrite when it reaches that same key. For every other
            // contained key it chains further rewrites onto newNerWords, so each clause carries
            // the swaps made so far.
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            for (String newKey : synonymWordsMap.keySet()) {
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery("origin_title", newNerWords).operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else {
                                    if (queryWord.contains(newKey)) {
                                        List<String> newValue = synonymWordsMap.get(newKey);
                                        for (String newWord : newValue) {
                                            newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                            QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery("origin_title", newNerWords).operator(Operator.AND);
                                            finalNerQuery.should(newNerWordsQueryString);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // One of the kept strings or their synonym variants must match, and this group is a must
        // of the final query.
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery);

        // The brand group works as in searchProductBottomMatchQuery, with substring synonym keys
        // and an AND title match when product words exist.
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0F);
            finalBrandQuery.should(brandWordsQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40.0F);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10.0F);
                finalBrandQuery.should(brandWordsQueryNewString);
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5.0F);
                                finalBrandQuery.should(newBrandWordsQueryString);
                            }
                        }
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // The exact product keyword gets boost 10000 and its synonym rewrites 5000, far above the
        // text clauses. productWords is not checked for blank in this method, so this clause is
        // always added.
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(10000.0F);
        finalProductQuery.should(nerProductWordsQueryString);
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        // Rewritten product words are sorted alphabetically before the exact
                        // keyword match.
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(5000.0F);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        finalProductFinalQuery.should(finalProductQuery);

        // With a productEnd, a second path needs the end word (or its synonyms, boost 50) plus all
        // product words in origin_title; either path then satisfies the product requirement.
        // Without it, only the exact product path remains.
        if (StringUtils.isNotBlank(productEnd)) {
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(100.0F);
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", newProductWords).boost(50.0F);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            finalProductEndQuery.minimumShouldMatch(1);
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND).boost(100.0F);
            finalProductContainQuery.should(productContainQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery("origin_title", newProductWords).operator(Operator.AND).boost(10.0F);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);
            finalProductSpecialQuery
                    .must(finalProductEndQuery)
                    .must(finalProductContainQuery);
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }
        // At least one product path must hold.
        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);


        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        // Items from source 88 are excluded unless the request itself asks for source 88.
        if (source != 88) {
            finalQuery.mustNot(QueryBuilders.termQuery("source", 88));
        }
        finalQuery
                .mustNot(excludeQuery)
                .mustNot(excludeHisQuery);

        // Opposite words: each distinct word found as a key of oppositeMap contributes its mapped
        // value, and items whose origin_title contains any of them are excluded. Example: if 'men'
        // mapped to 'women', a query 'men shirt' would drop titles containing 'women'.
        String oppositeString = "";
        List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for (String word : distinctWordsList) {
            if (oppositeMap.containsKey(word)) {
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if (StringUtils.isNotBlank(oppositeString)) {
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title", oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }
        // The positive-source filter comes after the 88 rule and narrows further.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map) taichiContext.getTaichiParam().getParams().get("filterMap");
        if(null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }



    /**
    * Builds the Elasticsearch boolean queries for item search,
    * in an embedding-based variant and a TF-IDF-based variant.
    */
    /**
     * 基于实体识别的结果动态组装query
     */
    public static BoolQueryBuilder searchEmbDropMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
                                                                  String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                                  String brandWords, String othersWords, List<String> historyList, List<Float> queryEmb) {
        // Embedding-guided variant. Instead of prefixes, the candidates are distinctWords with
        // groups of attribute words taken out, and every candidate scoring at least 0.8 is kept,
        // not just a leading run.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery(); // 最终query
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery(); // 品牌query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery(); // 完全匹配商品词query
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery(); // ner结果query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        // othersWords must be non-null. getThrowWordGridProcess turns its words into word groups;
        // for each group, every word goes through getReplace with an empty replacement against a
        // fresh copy of distinctWords.
        List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(Arrays.asList(othersWords.split(" ")));
        List<String> othersResList = new ArrayList<>();
        for(String word: otherRes) {
            String nowOthersWords = distinctWords;
            for(String cur: word.split(" ")) {
                nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
            }
            othersResList.add(nowOthersWords);
        }

        // The vectors are read by index, aligned with othersResList.
        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
        List<String> remainQueryList = new ArrayList<>();
        // 计算相似度
        for(int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0;
            for(int j = 0; j < nowEmb.size(); j++) {
                score += nowEmb.get(j) * queryEmb.get(j);
            }
            // Candidates under 0.8 are skipped, but the loop continues, so later candidates can
            // still qualify.
            if(score < 0.8) {
                continue;
            }
            // 相似度设置一个阈值
            // 如果大于阈值，那么将这个分词保存
            remainQueryList.add(othersResList.get(i).trim());
        }
        // With no candidate at 0.8 or above, the whole distinctWords string is used.
        if(remainQueryList.isEmpty()) {
            remainQueryList.add(distinctWords);
        }
        // 控制长度
        if(remainQueryList.size() >= 10) {
            // Keeps at most the last 10 candidates, e.g. 14 kept leaves entries 5 to 14 (1-based).
            remainQueryList = remainQueryList.subList(remainQueryList.size()-10, remainQueryList.size());
        }
        // 对每一个词进行query构建
        for(String queryWord: remainQueryList) {
            // Boost is 10 per word, so 'long red dress' weighs 30 and a single word 10: longer
            // surviving strings rank higher.
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery(
                            "origin_title", queryWord)
                    .boost(10 * Arrays.asList(queryWord.split(" ")).size())
                    .operator(Operator.AND);
            finalNerQuery.should(nerWordsQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    // Synonym rewrites follow the same two-round chaining as
                    // searchNerDropMatchQuery, and each variant's boost is also 10 per word.
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            for (String newKey : synonymWordsMap.keySet()) {
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                    "origin_title", newNerWords)
                                            .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                            .operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else if (queryWord.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                        QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                        "origin_title", newNerWords)
                                                .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                                .operator(Operator.AND);
                                        finalNerQuery.should(newNerWordsQueryString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery); // 参与相似度求解

        // Brand synonyms here use substring keys. With product words present, the brand may also
        // match origin_title with all its terms (10, synonyms 5).
        if (StringUtils.isNotBlank(brandWords)) {
            // brand_words query
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery(
                            "brand.keyword_normalize", brandWords)
                    .boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            // synonymWordsMap
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                            "brand.keyword_normalize", newBrandWords)
                                    .boost(40);
                            finalBrandQuery.should(newBrandWordsQueryString);

                        }
                    }
                }
            }
            // 在商品词不为空的情况下，同品牌词提权
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title",
                                brandWords).operator(Operator.AND)
                        .boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
                // synonymWordsMap
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                                "origin_title", newBrandWords).operator(Operator.AND)
                                        .boost(5);
                                finalBrandQuery.should(newBrandWordsQueryString);

                            }
                        }
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // 如果能完全匹配的话，我认为这也是一个好的query，而且大概率会包含完整的品牌信息（这个应该是避免不了的）
        // 添加商品词query
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery(
                        "algo_update_product.keyword", productWords)
                .boost(10000);
        // productWords is not checked for blank here, so the exact keyword clause is always added
        // at boost 10000.
        finalProductQuery.should(nerProductWordsQueryString);
        // synonymWordsMap
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                // Product synonyms are found by substring in oriProductWords, and each rewrite is
                // sorted alphabetically before the keyword match.
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery(
                                        "algo_update_product.keyword", newProductWords)
                                .boost(5000);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        finalProductFinalQuery.should(finalProductQuery);

        // 当productEnd不为空的时候，使用特定query
        if(StringUtils.isNotBlank(productEnd)) {
            // 第一个must：末端商品词query
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery(
                            "algo_update_product_end.keyword", productEnd)
                    .boost(100);
            // The end-word group accepts productEnd (100) or any substring-keyed synonym rewrite
            // of it (50).
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery(
                                            "algo_update_product_end.keyword", newProductWords)
                                    .boost(50);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            finalProductEndQuery.minimumShouldMatch(1);

            // 第二个must：商品词整体query
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery(
                            "origin_title", productWords).operator(Operator.AND)
                    .boost(100);
            // All product words must appear in origin_title for the second product path.
            finalProductContainQuery.should(productContainQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery(
                                            "origin_title", newProductWords).operator(Operator.AND)
                                    .boost(10);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);

            finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);

            // finalProductSpecialQuery和finalProductQuery是或的关系
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }

        // Either the exact product path or the end-word-plus-title path must hold.
        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);

        // all_query逻辑，不过分关注具体哪个品牌哪个商品词类型的
        finalQuery = allQuery(finalQuery, historyList);

        // allQuery above adds the status, history and mark exclusions but no source or
        // opposite-word rules, so both are added here.
        if (source != 88) { // 过滤88这个渠道的数据
            finalQuery.mustNot(QueryBuilders.termQuery("source", 88));
        }
        // 对应的词形成反向意思，过滤减掉
        String oppositeString = "";
        // Opposite words here come from distinctWords.
        List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for (String word: distinctWordsList) {
            if(oppositeMap.containsKey(word)) {
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)) {
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title", oppositeString)
                    .operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        Map<String, List<Object>> filterMap =
                (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }


    /**
     * 基于实体识别的结果动态组装query
     */
    public static BoolQueryBuilder searchTfIdfDropMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
                                                                    Map<String, String> oriToLemmaMap,
                                                                    String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                                    String brandWords, String othersWords, List<String> historyList) {
        // TF-IDF variant of searchEmbDropMatchQuery. Words are lemmatized through oriToLemmaMap;
        // product and brand words and the product's TF-IDF words are removed before word groups
        // are formed; and the similarity threshold is 0.7.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery(); // 最终query
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery(); // 品牌query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery(); // 完全匹配商品词query
        BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery(); // ner结果query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

        // distinctWords and brandWords must be non-null, because both are split before any blank
        // check.
        List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));

        List<String> productWordsList = Arrays.asList(oriProductWords.split(" "));
        List<String> brandWordsList = new ArrayList<>();
        // 品牌词词形还原
        for(String word: brandWords.split(" ")) {
            // Each brand word is swapped for its lemma when oriToLemmaMap has one, and kept as is
            // otherwise.
            if(oriToLemmaMap.containsKey(word)) {
                word = oriToLemmaMap.get(word);
            }
            brandWordsList.add(word);
        }
        String lemmaBrandWords = StringUtils.join(brandWordsList, " ");
        List<String> resDistinctWordsList = new ArrayList<>();
        // distinctWords is rebuilt from lemmas, so the embedding, the candidates and the
        // opposite-word check all use the lemmatized text. Example: words [running, shoes] with
        // shoes mapped to shoe give 'running shoe'.
        distinctWords = "";
        for(String word: distinctWordsList) {
            if(oriToLemmaMap.containsKey(word)) {
                word = oriToLemmaMap.get(word);
            }
            distinctWords = distinctWords + " " + word;
            // resDistinctWordsList keeps only words that are neither original product words nor
            // lemmatized brand words. Product words are compared unlemmatized.
            if(!productWordsList.contains(word) && !brandWordsList.contains(word)) {
                resDistinctWordsList.add(word);
            }
        }
        String resDistinctWords = StringUtils.join(resDistinctWordsList, " ");
        distinctWords = distinctWords.trim();

        // 别用原始的算embedding，用替换后的句子计算embedding
        List<Float> queryEmb = EsTool.getTxtStringEmb(distinctWords);

        List<String> tfIdfRes = new ArrayList<>();
        // 通过商品词获取tfIdf的分词结果
        SearchRequest searchProductRequest = EsKeywordRelationTool.productWordInfoTagQuery(taichiContext, oriProductWords, 1);
        List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
        for(Map<String, Object> tmp: wordResult) {
            // Takes tfIdfWord from the first returned record whose lowercased word equals
            // oriProductWords, then stops.
            if(MapUtils.getString(tmp, "word", "").toLowerCase().equals(oriProductWords)) {
                tfIdfRes.addAll((List<String>) MapUtils.getObject(tmp, "tfIdfWord", new ArrayList<>()));
                break;
            }
        }
        // 从resDistinctWords中去除tfIdf的词
        for (String word: tfIdfRes) {
            // Each TF-IDF word goes through getReplace with an empty replacement against
            // resDistinctWords.
            resDistinctWords = QueryReWriteTool.getReplace(resDistinctWords, word, "");
        }

        // Blank pieces are filtered out before word groups are formed.
        List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(
                        Arrays.asList(resDistinctWords.split(" ")).stream().filter(s->StringUtils.isNotBlank(s)).collect(Collectors.toList()));

        // todo: 这里加一个验证【构造一个toys kids的数据，与只有toys数据的场景】
        List<Float> Emb1 = EsTool.getTxtStringEmb("toys kids"), Emb2 = EsTool.getTxtStringEmb("toys ");
        float scoreX = 0;
        for(int j = 0; j < Emb1.size(); j++) {
            scoreX += Emb1.get(j) * Emb2.get(j);
        }

        List<String> othersResList = new ArrayList<>();

        for(String word: otherRes) {
            // Every candidate starts from the full lemmatized distinctWords, not from
            // resDistinctWords.
            String nowOthersWords = distinctWords;
            for(String cur: word.split(" ")) {
                nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
            }
            othersResList.add(nowOthersWords);
        }

        List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
        List<String> remainQueryList = new ArrayList<>();
        // 计算相似度
        for(int i = 0; i < queryEmbList.size(); i++) {
            List<Float> nowEmb = queryEmbList.get(i);
            float score = 0;
            for(int j = 0; j < nowEmb.size(); j++) {
                score += nowEmb.get(j) * queryEmb.get(j);
            }
            // The threshold is 0.7 here, against 0.8 in searchEmbDropMatchQuery.
            if(score < 0.7) {
                continue;
            }
            // 相似度设置一个阈值
            // 如果大于阈值，那么将这个分词保存
            remainQueryList.add(othersResList.get(i).trim());
        }
        // With no candidate passing, the lemmatized distinctWords is used as the single query
        // string.
        if(remainQueryList.isEmpty()) {
            remainQueryList.add(distinctWords);
        }
        // 控制长度
        if(remainQueryList.size() >= 10) {
            // Keeps at most the last 10 candidates.
            remainQueryList = remainQueryList.subList(remainQueryList.size()-10, remainQueryList.size());
        }
        // 对每一个词进行query构建
        for(String queryWord: remainQueryList) {
            // 先去除品牌词，避免重复
            queryWord = QueryReWriteTool.getReplace(queryWord, lemmaBrandWords, "");
            QueryBuilder nerWordsQueryString = QueryBuilders.matchQuery(
                            "origin_title", queryWord)
                    .boost(10 * Arrays.asList(queryWord.split(" ")).size())
                    .operator(Operator.AND);
            // Each surviving string weighs 10 per word, measured after the brand removal above.
            finalNerQuery.should(nerWordsQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (queryWord.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
                            for (String newKey : synonymWordsMap.keySet()) {
                                if (newKey.equals(key)) {
                                    QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                    "origin_title", newNerWords)
                                            .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                            .operator(Operator.AND);
                                    finalNerQuery.should(newNerWordsQueryString);
                                } else if (queryWord.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                                        QueryBuilder newNerWordsQueryString = QueryBuilders.matchQuery(
                                                        "origin_title", newNerWords)
                                                .boost(10 * Arrays.asList(newNerWords.split(" ")).size())
                                                .operator(Operator.AND);
                                        finalNerQuery.should(newNerWordsQueryString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        finalNerQuery.minimumShouldMatch(1);
        finalQuery.must(finalNerQuery); // 参与相似度求解

        // The brand group matches searchEmbDropMatchQuery: the brand field at 100, substring
        // synonyms at 40, and all brand terms in the title at 10 when product words exist.
        if (StringUtils.isNotBlank(brandWords)) {
            // brand_words query
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery(
                            "brand.keyword_normalize", brandWords)
                    .boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            // synonymWordsMap
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                            "brand.keyword_normalize", newBrandWords)
                                    .boost(40);
                            finalBrandQuery.should(newBrandWordsQueryString);

                        }
                    }
                }
            }
            // 在商品词不为空的情况下，同品牌词提权
            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title",
                                brandWords).operator(Operator.AND)
                        .boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
                // synonymWordsMap
                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);
                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery(
                                                "origin_title", newBrandWords).operator(Operator.AND)
                                        .boost(5);
                                finalBrandQuery.should(newBrandWordsQueryString);

                            }
                        }
                    }
                }
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // 如果能完全匹配的话，我认为这也是一个好的query，而且大概率会包含完整的品牌信息（这个应该是避免不了的）
        // 添加商品词query
        QueryBuilder nerProductWordsQueryString = QueryBuilders.matchQuery(
                        "algo_update_product.keyword", productWords)
                .boost(10000);
        // The exact product keyword at boost 10000 and sorted synonym rewrites at 5000 form the
        // first product path.
        finalProductQuery.should(nerProductWordsQueryString);
        // synonymWordsMap
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (oriProductWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                        Collections.sort(newProductWordsList);
                        newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                        QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery(
                                        "algo_update_product.keyword", newProductWords)
                                .boost(5000);
                        finalProductQuery.should(newProductWordsQueryString);
                    }
                }
            }
        }
        finalProductQuery.minimumShouldMatch(1);
        finalProductFinalQuery.should(finalProductQuery);

        // 当productEnd不为空的时候，使用特定query
        if(StringUtils.isNotBlank(productEnd)) {
            // 第一个must：末端商品词query
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery(
                            "algo_update_product_end.keyword", productEnd)
                    .boost(100);
            finalProductEndQuery.should(productEndQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productEnd.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productEnd, key, word);
                            QueryBuilder newProductEndQueryString = QueryBuilders.matchQuery(
                                            "algo_update_product_end.keyword", newProductWords)
                                    .boost(50);
                            finalProductEndQuery.should(newProductEndQueryString);
                        }
                    }
                }
            }
            finalProductEndQuery.minimumShouldMatch(1);

            // 第二个must：商品词整体query
            QueryBuilder productContainQueryString = QueryBuilders.matchQuery(
                            "origin_title", productWords).operator(Operator.AND)
                    .boost(100);
            finalProductContainQuery.should(productContainQueryString);
            // 同义词转换
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductContainQueryString = QueryBuilders.matchQuery(
                                            "origin_title", newProductWords).operator(Operator.AND)
                                    .boost(10);
                            finalProductContainQuery.should(newProductContainQueryString);
                        }
                    }
                }
            }
            finalProductContainQuery.minimumShouldMatch(1);

            finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);

            // finalProductSpecialQuery和finalProductQuery是或的关系
            finalProductFinalQuery.should(finalProductSpecialQuery);
        }

        // Either product path must hold.
        finalProductFinalQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductFinalQuery);

        // all_query逻辑，不过分关注具体哪个品牌哪个商品词类型的
        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

        // allSearchQuery above already added the source-88 and opposite-word rules from the
        // lemmatized distinctWords; this adds the positive-source filter.
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        Map<String, List<Object>> filterMap =
                (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }




  /**
   * title - tf_idf
   */
  public static BoolQueryBuilder searchTfIdfOnlyMatchQuery(TaichiContext taichiContext, Integer source,
                                                           Map<String, List<String>> synonymWordsMap, Map<String, String> oriToLemmaMap,
                                                           String productWords, String oriProductWords, String distinctWords, String productEnd,
                                                           String brandWords, String othersWords, List<String> historyList) {
    // TF-IDF-ranked variant. Required words (the product words plus attribute words with TF-IDF at
    // least 0.06) are appended to each surviving candidate, up to five candidates are kept with
    // rising boosts, and the product requirement always offers both the exact path and the
    // end-word path.
    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();

    // product_end 命中 单独一组 + product 打乱后一组
    BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductContainQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductSpecialQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalProductFinalQuery = QueryBuilders.boolQuery();

    List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));
    List<String> productWordsList = Arrays.asList(oriProductWords.split(" "));

    // Brand words are lemmatized the same way as in searchTfIdfDropMatchQuery.
    List<String> brandWordsList = new ArrayList<>();
    for (String word : brandWords.split(" ")) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      brandWordsList.add(word);
    }
    String lemmaBrandWords = StringUtils.join(brandWordsList, " ");
    List<String> resDistinctWordsList = new ArrayList<>();
    distinctWords = "";
    for (String word : distinctWordsList) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      distinctWords += " " + word;

      // Only words that are neither product words nor lemmatized brand words go into
      // resDistinctWordsList.
      if (!productWordsList.contains(word) && !brandWordsList.contains(word)) {
        resDistinctWordsList.add(word);
      }
    }
    String resDistinctWords = StringUtils.join(resDistinctWordsList, " ");
    distinctWords = distinctWords.trim();

    // Embedding of the lemmatized distinctWords. An empty vector skips candidate scoring entirely.
    List<Float> queryEmb = EsTool.getTxtStringEmb(distinctWords);
    // Word groups of the remaining words, kept only when they have at most 3 words, are the
    // phrases whose TF-IDF is looked up for the product.
    List<String> allDistinctWordsList = QueryReWriteTool.getWordGridProcess(resDistinctWordsList)
        .stream().filter(s -> Arrays.asList(s.split(" ")).size() <= 3)
        .collect(Collectors.toList());
    SearchRequest searchProductRequest =
        EsKeywordRelationTool.productTfIdfQuery(taichiContext, oriProductWords, allDistinctWordsList);
    List<Map<String, Object>> wordResult = EsTool.search(taichiContext, searchProductRequest);
    Map<String, Float> wordTfIdfMap = new HashMap<String, Float>();
    for (Map<String, Object> tmp : wordResult) {
      String word = MapUtils.getString(tmp, "word", "");
      // A missing tf_idf value defaults to 0.
      wordTfIdfMap.put(word, MapUtils.getFloatValue(tmp, "tf_idf", 0.0f));
    }
    // getDistinctWordsProcess picks which looked-up words to keep, and their scores are copied
    // into tfIdfResMap.
    List<String> tfIdfRemainList = QueryReWriteTool.getDistinctWordsProcess(
        new ArrayList<String>(wordTfIdfMap.keySet()), allDistinctWordsList);
    Map<String, Float> tfIdfResMap = new HashMap<String, Float>();
    for (String word : tfIdfRemainList) {
      tfIdfResMap.put(word, wordTfIdfMap.get(word));
    }
    Map<String, Float> tfIdfMap = new LinkedHashMap<>();
    // Sorts by TF-IDF descending into a LinkedHashMap, so the loop below runs from the highest
    // score down.
    tfIdfResMap
        .entrySet()
        .stream()
        .sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
        .forEachOrdered(e -> tfIdfMap.put(e.getKey(), e.getValue()));

    List<String> othersWordsList = new ArrayList<>();
    // othersWords must be non-null. Its words are lemmatized so they compare with the lemmatized
    // distinct words.
    for (String word : Arrays.asList(othersWords.split(" "))) {
      if (oriToLemmaMap.containsKey(word)) {
        word = oriToLemmaMap.get(word);
      }
      othersWordsList.add(word);
    }
    List<String> otherList = new ArrayList<>();
    for (String word : resDistinctWords.split(" ")) {
      // otherList keeps the remaining words that are also attribute words, in query order.
      if (StringUtils.isNotBlank(word) && othersWordsList.contains(word)) {
        otherList.add(word);
      }
    }
    List<String> otherRes = QueryReWriteTool.getThrowWordGridProcess(otherList);
    List<String> othersResList = new ArrayList<>();
    for (String word : otherRes) {
      // Each candidate starts from the full lemmatized distinctWords, with every word of one group
      // passed through getReplace with an empty replacement.
      String nowOthersWords = distinctWords;
      for (String cur : word.split(" ")) {
        nowOthersWords = QueryReWriteTool.getReplace(nowOthersWords, cur, "");
      }
      othersResList.add(nowOthersWords);
    }

    // productWords must be non-null; trimmed, it seeds the required words.
    String requiredWords = productWords.trim();
    List<String> validWordsList = new ArrayList<>();
    String curWord = "";
    for (String word : tfIdfMap.keySet()) {
      // Words scoring at least 0.06 become required. Example: productWords 'dress' with TF-IDF
      // {silk: 0.12, long: 0.03} gives requiredWords 'dress silk'.
      if (tfIdfMap.get(word) >= 0.06) {
        requiredWords += " " + word;
      } else {
        curWord += " " + word;
        curWord = curWord.trim();
        validWordsList.add(curWord);
      }
    }

    List<List<Float>> queryEmbList = EsTool.getTxtListEmb(othersResList);
    List<String> resQueryList = new ArrayList<>();
    List<String> remainQueryList = new ArrayList<>();
    // Scoring runs only when both vectors are non-empty, and a candidate must exceed 0.7 strictly.
    if (queryEmb.size() > 0) {
      for (int i = 0; i < queryEmbList.size(); ++i) {
        List<Float> nowEmb = queryEmbList.get(i);
        if (nowEmb.size() > 0) {
          float score = 0.0f;
          for (int j = 0; j < nowEmb.size(); ++j) {
            score += nowEmb.get(j) * queryEmb.get(j);
          }
          if (score > 0.7) {
            resQueryList.add(othersResList.get(i));
          }
        }
      }
    }

    // Reversal puts the last-scored candidate first. After the cap below keeps the tail, the
    // earliest candidates survive and get the highest boosts.
    Collections.reverse(resQueryList);

    for (String word : resQueryList) {
      String newWord = word;
      for (String tmpWord : requiredWords.split(" ")) {
        // Any required word not found as a substring is appended, so every candidate carries the
        // product and high-TF-IDF words. Example: 'red' with required 'dress silk' becomes 'red
        // dress silk'.
        if (!newWord.contains(tmpWord)) {
          newWord += " " + tmpWord;
        }
      }
      remainQueryList.add(newWord);
    }
    // Keeps at most the last five entries.
    if (remainQueryList.size() >= 5) {
      remainQueryList = remainQueryList.subList(remainQueryList.size() - 5, remainQueryList.size());
    }
    int weight = 0;
    int should_num = 0;
    for (String queryWord : remainQueryList) {
      // Boost grows 50, 100, 150 and so on with position, so later entries weigh more.
      weight += 1;
      queryWord = QueryReWriteTool.getReplace(queryWord, lemmaBrandWords, "");

      QueryBuilder nerWordsQueryString =
          QueryBuilders.matchQuery("origin_title", queryWord).boost(50 * weight)
              .operator(Operator.AND);
      finalNerQuery.should(nerWordsQueryString);
      // should_num counts the added clauses. Reaching 10 ends the current synonym list, and the
      // check after the key loop ends the query-word loop.
      should_num += 1;
      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (queryWord.contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newNerWords = QueryReWriteTool.getReplace(queryWord, key, word);
              QueryBuilder newNerWordsQueryString =
                  QueryBuilders.matchQuery("origin_title", newNerWords).boost(50 * weight)
                      .operator(Operator.AND);
              finalNerQuery.should(newNerWordsQueryString);
              should_num += 1;
              if (should_num >= 10) {
                break;
              }
            }
          }
        }
      }
      if (should_num >= 10) {
        break;
      }
    }
    // At least one candidate clause must match. If no candidate passed, finalNerQuery is empty and
    // matches every document.
    finalNerQuery.minimumShouldMatch(1);

    finalQuery.must(finalNerQuery);

    if (StringUtils.isNotBlank(brandWords)) {

      QueryBuilder brandWordsQueryString =
          QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100.0f);
      finalBrandQuery.should(brandWordsQueryString);

      // Brand synonyms need an exact whole-string key, and the brand title match is a phrase (10,
      // synonyms 5).
      if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
        List<String> value = synonymWordsMap.get(brandWords);
        for (String word : value) {
          String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
          QueryBuilder newBrandWordsQueryString =
              QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(
                  40.0f);
          finalBrandQuery.should(newBrandWordsQueryString);
        }
      }

      if (StringUtils.isNotBlank(productWords)) {
        QueryBuilder brandWordsQueryNewString =
            QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10.0f);
        finalBrandQuery.should(brandWordsQueryNewString);

        if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
          List<String> value = synonymWordsMap.get(brandWords);
          for (String word : value) {
            String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
            QueryBuilder newBrandWordsQueryString =
                QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5.0f);
            finalBrandQuery.should(newBrandWordsQueryString);
          }
        }
      }
      finalBrandQuery.minimumShouldMatch(1);

      finalQuery.must(finalBrandQuery);
    }


    List<String> productEndWordsList = new ArrayList<>();
    // End words start from productEnd. Synonym rewrites of the whole oriProductWords add their
    // last words, which are read before the sort.
    productEndWordsList.add(productEnd);

    QueryBuilder nerProductWordsQueryString =
        QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(10000.0f);
    // The exact product keyword gets boost 10000, as in the other drop queries.
    finalProductQuery.should(nerProductWordsQueryString);

    if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(oriProductWords)) {
      List<String> value = synonymWordsMap.get(oriProductWords);
      for (String word : value) {
        String newProductWords = QueryReWriteTool.getReplace(oriProductWords, oriProductWords, word);

        List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));

        productEndWordsList.add(newProductWordsList.get(CollectionUtils.size(newProductWordsList) - 1));

        Collections.sort(newProductWordsList);
        newProductWords = StringUtils.join(newProductWordsList, " ").trim();

        QueryBuilder newProductWordsQueryString =
            QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(
                5000.0f);
        finalProductQuery.should(newProductWordsQueryString);
      }
    }
    finalProductQuery.minimumShouldMatch(1);
    finalProductFinalQuery.should(finalProductQuery);


    // product_end should
    for (String productEndWord : productEndWordsList) {
      // The end-word group is always built here, so the second product path exists even without
      // synonym rewrites.
      QueryBuilder productEndQueryString =
          QueryBuilders
              .matchQuery("algo_update_product_end.keyword", productEndWord)
              .boost(100.0f);
      finalProductEndQuery.should(productEndQueryString);
    }
    finalProductEndQuery.minimumShouldMatch(1);

    // product_contain should
    QueryBuilder productContainQueryString =
        QueryBuilders.matchQuery("origin_title", productWords).operator(Operator.AND)
            .boost(100.0f);
    finalProductContainQuery.should(productContainQueryString);

    // Synonyms keyed by the whole productWords string rewrite the title containment clause at
    // boost 10.
    if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(productWords)) {
      List<String> value = synonymWordsMap.get(productWords);
      for (String word : value) {
        String newProductWords = QueryReWriteTool.getReplace(productWords, productWords, word);

        QueryBuilder newProductContainQueryString =
            QueryBuilders.matchQuery("origin_title", newProductWords)
                .operator(Operator.AND).boost(10.0f);
        finalProductContainQuery.should(newProductContainQueryString);
      }
    }
    finalProductContainQuery.minimumShouldMatch(1);

    // The special path needs both an end-word match and all product words in origin_title.
    finalProductSpecialQuery.must(finalProductEndQuery).must(finalProductContainQuery);


    finalProductFinalQuery.should(finalProductSpecialQuery);
    finalProductFinalQuery.minimumShouldMatch(1);

    finalQuery.must(finalProductFinalQuery);

    // Opposite words come from the lemmatized distinctWords.
    finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }

  /**
   * nerdroptitle product_soft
   */
  public static BoolQueryBuilder searchNerDropSoftMatchQuery(TaichiContext taichiContext, Integer source,
                                                             Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String productWords,
                                                             String oriProductWords, String brandWords,
                                                             List<String> newOtherWordsList, List<String> historyList) {

    // Soft NER recall. The exact product (1000), its substring-keyed synonyms (200) and
    // progressively shorter entity strings on title all share one should group, so matching any of
    // them is enough. Entity words come from per-type lookups that keep only words of
    // newOtherWordsList found in a lookup result.
    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
    BoolQueryBuilder finalNerQuery = QueryBuilders.boolQuery();

    QueryBuilder nerProductWordsQueryString =
        QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(1000.0f);
    finalNerQuery.should(nerProductWordsQueryString);

    if (!synonymWordsMap.isEmpty()) {
      for (String key : synonymWordsMap.keySet()) {
        if (productWords.contains(key)) {
          List<String> value = synonymWordsMap.get(key);
          for (String word : value) {
            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
            QueryBuilder newProductWordsQueryString =
                QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords)
                    .boost(200.0f);
            finalNerQuery.should(newProductWordsQueryString);
          }
        }
      }
    }

    List<String> nerNameList =
        Arrays.asList("pattern", "material", "style", "color", "consumer_group", "season");
    List<String> nerResList = new ArrayList<>();
    // The list starts with the original product words and, if present, the brand, so the shortest
    // prefix is always the product words.
    nerResList.add(oriProductWords);
    if (StringUtils.isNotBlank(brandWords)) {
      nerResList.add(brandWords);
    }
    // Runs one search per entity type, in the order pattern, material, style, color,
    // consumer_group, season; an empty result skips the type.
    for (String word : nerNameList) {
      SearchRequest nerSearchRequest =
          EsKeywordRelationTool.queryToNerSubQuery(taichiContext, word, StringUtils.join(newOtherWordsList, " "));
      List<Map<String, Object>> nerResult = EsTool.search(taichiContext, nerSearchRequest);
      if (nerResult.isEmpty()) {
        continue;
      }
      for (Map<String, Object> tmp : nerResult) {
        String wordRes = (String) MapUtils.getObject(tmp, word, "");
        if (StringUtils.isNotBlank(wordRes)) {
          // Padding both sides with spaces makes the contains check match whole words only: for
          // value 'red#blue', 'red' matches but 're' does not. A word can be added once per
          // matching record and type.
          String resWord = " " + StringUtils.join(wordRes.split("#"), " ") + " ";
          for (String newWord : newOtherWordsList) {
            if (resWord.contains(" " + newWord + " ")) {
              nerResList.add(newWord);
            }
          }
        }
      }
    }

    for (int i = 0; i < nerResList.size(); ++i) {
      // Prefix i drops the last i entries. Boost is 10 × (10 − i), e.g. 100 for the full list and
      // 80 for i = 2.
      List<String> newNerResList = nerResList.subList(0, nerResList.size() - i);
      QueryBuilder nerWordsQueryString =
          QueryBuilders.matchQuery("title", StringUtils.join(newNerResList, " ")).operator(
              Operator.AND).boost(10 * (10 - i));
      finalNerQuery.should(nerWordsQueryString);

      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (StringUtils.join(newNerResList, " ").contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newNerWords =
                  QueryReWriteTool.getReplace(StringUtils.join(newNerResList, " "), key,
                      word);

              // Synonym variants of each prefix use the same two-round chaining as the other drop
              // queries and carry the prefix's boost.
              for (String newKey : synonymWordsMap.keySet()) {
                if (newKey.equals(key)) {
                  QueryBuilder newNerWordsQueryString =
                      QueryBuilders.matchQuery("title", newNerWords).operator(Operator.AND)
                          .boost(10 * (10 - i));
                  finalNerQuery.should(newNerWordsQueryString);
                } else if (StringUtils.join(newNerResList, " ").contains(newKey)) {
                  List<String> newValue = synonymWordsMap.get(newKey);
                  for (String newWord : newValue) {
                    newNerWords = QueryReWriteTool.getReplace(newNerWords, newKey, newWord);
                    QueryBuilder newNerWordsQueryString =
                        QueryBuilders.matchQuery("title", newNerWords).operator(Operator.AND)
                            .boost(10 * (10 - i));
                    finalNerQuery.should(newNerWordsQueryString);
                  }
                }
              }
            }
          }
        }
      }

    }
    // One of the product or entity-string clauses must match.
    finalNerQuery.minimumShouldMatch(1);

    finalQuery.must(finalNerQuery);

    QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
    QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
    // Items with noUpdateCount of 1 or more are excluded along with status 2 and history.
    // allSearchQuery is not used, so marks, source 88 and opposite words are not applied.
    QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
    finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }

  /**
   * Soft match of the product words on product, title and cid fields.
   */
  public static BoolQueryBuilder searchSoftMatchQuery(TaichiContext taichiContext, Integer source,
                                                      Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String productWords,
                                                      List<String> historyList) {

    // Soft product match: the product keyword (30), all product words in title (20) or in cid
    // (10), plus substring-keyed synonym rewrites at 25, 15 and 5.
    BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

    if (StringUtils.isNotBlank(productWords)) {
      QueryBuilder productWordsQueryString =
          QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(30.0f);
      finalQuery.should(productWordsQueryString);

      QueryBuilder matchTitleString =
          QueryBuilders.matchQuery("title", productWords).queryName("titleString")
              .boost(20.0f).operator(Operator.AND);
      finalQuery.should(matchTitleString);
      QueryBuilder matchCidString =
          QueryBuilders.matchQuery("cid", productWords).queryName("cidString")
              .boost(10.0f).operator(Operator.AND);
      finalQuery.should(matchCidString);

      if (!synonymWordsMap.isEmpty()) {
        for (String key : synonymWordsMap.keySet()) {
          if (productWords.contains(key)) {
            List<String> value = synonymWordsMap.get(key);
            for (String word : value) {
              String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
              QueryBuilder newProductWordsQueryString =
                  QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords)
                      .boost(25.0f);
              finalQuery.should(newProductWordsQueryString);

              QueryBuilder newMatchTitleString =
                  QueryBuilders.matchQuery("title", newProductWords).queryName("titleString")
                      .boost(15.0f).operator(Operator.AND);
              finalQuery.should(newMatchTitleString);
              QueryBuilder newMatchCidString =
                  QueryBuilders.matchQuery("cid", newProductWords).queryName("cidString")
                      .boost(5.0f).operator(Operator.AND);
              finalQuery.should(newMatchCidString);
            }
          }
        }
      }

      // minimumShouldMatch is set only when productWords exist. With blank productWords and an
      // empty cidSpecialList, the bool has only must_not clauses and returns every item that is
      // not excluded.
      finalQuery.minimumShouldMatch(1);
    }

    // A non-empty cidSpecialList requires one of those algo_special_cate_tag values.
    if (!cidSpecialList.isEmpty()) {
      QueryBuilder specialCidQueryString =
          QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
      finalQuery.must(specialCidQueryString);
    }

    QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
    QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
    QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
    // Exclusions: status 2, history, and noUpdateCount of at least 1.
    finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

    if (source > 0) {
      finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
    }

    Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
    if (null != filterMap && filterMap.size() >= 1) {
      finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
    }

    return finalQuery;
  }




    //cid匹配
    public static BoolQueryBuilder searchProductWithCidMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String brandWords, String productWords, String oriProductWords, String othersWords, List<String> cidList, List<String> historyList) {
        // Category-constrained recall. Items must carry one of cidList in sCids; then the brand,
        // product and attribute groups apply as musts, followed by status, history, source-88 and
        // opposite-word exclusions built inline from othersWords.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        // With an empty cidList the terms must matches nothing, so no hits return.
        QueryBuilder cidQueryString = QueryBuilders.termsQuery("sCids",cidList);
        finalQuery.must(cidQueryString);
        //品牌
        if (StringUtils.isNotBlank(brandWords)) {
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);
            if(StringUtils.isNotBlank(productWords)) {
                // Default OR match: any brand word in origin_title satisfies this clause.
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);
            }
            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }
        //主体
        if (StringUtils.isNotBlank(productWords)) {
            // Exact product keyword at 100, and substring-keyed synonym rewrites sorted
            // alphabetically at 40.
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100);
            finalProductQuery.should(productWordsQueryString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            //同义词替换后的商品词
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);
                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            Collections.sort(newProductWordsList);
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();
                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }
        //属性词
        QueryReWriteTool.attributeJudge(othersWords);
        if (StringUtils.isNotBlank(othersWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title",othersWords).queryName("titleString").boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            // Attribute matching here uses the cid field, not categoryIds.
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid",othersWords).queryName("cidString").boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title",newAttributeWords).queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid",newAttributeWords).queryName("cidString").boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);
        // Source 88 items are kept only when the request asks for source 88.
        if(source != 88){
            finalQuery.mustNot(QueryBuilders.termQuery("source",88));
        }
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery);
        //相悖验证

        String oppositeString = "";
        // othersWords must be non-null, because it is split even when blank.
        List<String> othersWordsList = Arrays.asList(othersWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for(String word:othersWordsList){
            if(oppositeMap.containsKey(word)){
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)){
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title",oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }

        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    //cid多层匹配
    public static BoolQueryBuilder searchCidForMoreMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String allWords, List<String> cidList, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();
        // Only the first category of cidList is used. The list must be non-empty, since subList(0,
        // 1) fails on an empty list.
        List<String> newCidList = cidList.subList(0, 1);
        QueryBuilder cidQueryString = QueryBuilders.termsQuery("sCids",newCidList);
        finalQuery.must(cidQueryString);
        //属性词
        boolean flag = QueryReWriteTool.attributeJudge(allWords);
        if (StringUtils.isNotBlank(allWords)) {
            // All words must appear in title (30) or in cid (20).
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("title",allWords).queryName("titleString").boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid",allWords).queryName("cidString").boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);
            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (allWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(allWords, key, word);
                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title",newAttributeWords).queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);
                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid",newAttributeWords).queryName("cidString").boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                            // When attributeJudge returned true, each synonym rewrite may also
                            // match the description field with all terms at boost 5. The
                            // unrewritten words never get a description clause.
                            if (flag) {
                                QueryBuilder newMatchDescriptionString = QueryBuilders.matchQuery("description", newAttributeWords).queryName("descriptionString").boost(5).operator(Operator.AND);
                                finalAttributeQuery.should(newMatchDescriptionString);
                            }
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);

        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);

        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        // Same exclusions as searchSoftMatchQuery: status 2, history, and noUpdateCount of at
        // least 1.
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    //allSearchQuery查询
    public static BoolQueryBuilder allSearchQuery(BoolQueryBuilder finalQuery, List<String> historyList, Integer source, String distinctWords) {
        // Adds the shared exclusions to the given bool and returns the same instance: status 2,
        // history ids, itemMarks 1 and siteMarks 3. source and distinctWords must be non-null.
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);

        // An empty historyList makes an empty terms query, which matches nothing and so excludes
        // nothing.
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);

        QueryBuilder excludeMarks = QueryBuilders.matchQuery("itemMarks", 1);

        QueryBuilder excludeSiteMarks = QueryBuilders.matchQuery("siteMarks", 3);

        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(excludeMarks).mustNot(excludeSiteMarks);
        // Source 88 items are kept only when the request's source is exactly 88; -1 or any other
        // value excludes them.
        if(source != 88){
            finalQuery.mustNot(QueryBuilders.termQuery("source",88));
        }

        String oppositeString = "";
        // Opposite words: the oppositeMap values for each word of distinctWords are joined into
        // one OR match that must not hit origin_title, so a title containing any of them drops
        // out.
        List<String> distinctWordsList = Arrays.asList(distinctWords.split(" "));
        Map<String, String> oppositeMap = QueryReWriteTool.oppositeMap();
        for(String word:distinctWordsList){
            if(oppositeMap.containsKey(word)){
                oppositeString = oppositeString + " " + oppositeMap.get(word);
            }
        }
        if(StringUtils.isNotBlank(oppositeString)){
            QueryBuilder oppositeBuilder = QueryBuilders.matchQuery("origin_title",oppositeString).operator(Operator.OR);
            finalQuery.mustNot(oppositeBuilder);
        }

        return finalQuery;
    }

    /**
     * Applies the same four exclusions as allSearchQuery, without the source-88 and opposite-word
     * rules, and mutates and returns the bool passed in. An empty historyList excludes no ids.
     */
    public static BoolQueryBuilder allQuery(BoolQueryBuilder finalQuery, List<String> historyList) {
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        QueryBuilder excludeMarks = QueryBuilders.matchQuery("itemMarks", 1);
        QueryBuilder excludeSiteMarks = QueryBuilders.matchQuery("siteMarks", 3);
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(excludeMarks).mustNot(excludeSiteMarks);
        return finalQuery;
    }


    //exactMatchQuery精准查询
    public static BoolQueryBuilder searchExactMatchQuery(TaichiContext taichiContext, Integer source, String distinctWords, List<String> historyList) {
        // Exact recall: every word of distinctWords must appear in origin_title, with the allQuery
        // exclusions, the source filter and filterMap.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        QueryBuilder distinctQuery = QueryBuilders.matchQuery("origin_title", distinctWords).operator(Operator.AND);
        finalQuery = allQuery(finalQuery, historyList);
        finalQuery.must(distinctQuery);
        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    /**
     * 向量召回
     * 一个获取向量召回的对外接口,通过传入向量和相关字段获取相关的向量
     * 最后的返回值是一个列表
     */
    public static List<Map<String, Object>> searchKNNMatchQuery(List<Float> queryVector,
                                                                String field, Integer k, Integer num_candidates, String[] fl) {
        // Runs a k-nearest-neighbour search over HTTP and returns each hit's _source fields plus a
        // 'score' entry. Any failure ends in the catch and returns the hits gathered so far,
        // usually none.
        List<Map<String, Object>> finalResult = new ArrayList<>();
        try{
            // The body follows the _knn_search JSON: knn holds query_vector, field, k and
            // num_candidates, and _source lists the fields to return.
            HashMap<String, Object> knnMap = new HashMap<>();
            knnMap.put("query_vector",queryVector);
            knnMap.put("field",field);
            knnMap.put("num_candidates",num_candidates);
            knnMap.put("k",k);
            HashMap<String, Object> resMap = new HashMap<>();
            resMap.put("knn",knnMap);
            resMap.put("_source",fl);
            JSONObject jsonObject = new JSONObject();
            jsonObject.putAll(resMap);
            JSONObject result = knnSearch(jsonObject);
            // knnSearch returns an empty JSONObject on failure. get('hits') is then null and the
            // next access throws, which the catch turns into an empty result.
            JSONObject hitsResult = (JSONObject) result.get("hits");
            JSONArray hitResult = (JSONArray) hitsResult.get("hits");
            for (Object tmp: hitResult){
                JSONObject cur = (JSONObject)tmp;
                JSONObject source = (JSONObject) cur.get("_source");
                Map<String, Object> curMap = JSONObject.parseObject(source.toJSONString(), new TypeReference<Map<String, Object>>() {
                });
                // The cast expects fastjson to have parsed _score as a BigDecimal. The score is
                // stored under the key 'score' as a Double.
                BigDecimal bigDecimal = (BigDecimal) cur.get("_score");
                Double score = Double.parseDouble(bigDecimal.toString());
                curMap.put("score",score);
                finalResult.add(curMap);
            }
        } catch (Exception e){
            // Only a message is logged, not the exception itself.
            log.error("向量检索调用异常,返回Null");
        }
        return finalResult;
    }

    /**
     * knn调用
     */
    public static JSONObject knnSearch(JSONObject param) {
        // Posts to item_search/_knn_search using the first configured host.
        return knnSearch("item_search/_knn_search", param);
    }

    /**
     * Posts param to the first configured Elasticsearch host over plain HTTP, with the basic-auth
     * header from EsSearchClient. Any exception is logged and yields an empty JSONObject.
     */
    public static JSONObject knnSearch(String shortUrl, JSONObject param) {
        JSONObject response;
        try {
            String url = String.format("http://%s/%s", EsSearchClient.getEsHosts().get(0), shortUrl);
            String token = EsSearchClient.getEsBasicAuth();

            // Logs the full request body, query vector included, at info level.
            log.info("knnSearch url: {}, param: {}", url, param.toString());
            Map<String, String> header = new HashMap<>();
            header.put("Authorization", token);
            header.put("Content-Type", "application/json");
            String result = HttpClientUtil.sendPost(url, header, param.toString());
            response = JSONObject.parseObject(result);
        } catch (Exception e) {
            log.error("knnSearch failed, ", e);
            response = new JSONObject();
        }
        return response;
    }


    //allsearch搜索功能
    public static BoolQueryBuilder searchAllMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String distinctWords, List<String> historyList) {
        // Broad text recall over distinctWords: an AND match and a phrase (slop 2) on title and
        // cid, plus an AND tag match. Substring-keyed synonyms add the same five clauses for each
        // rewrite, and a second round chains rewrites of other contained keys.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", distinctWords).queryName("titleString").boost(15).operator(Operator.AND);
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctWords).queryName("titlePhrase").boost(20).slop(2);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", distinctWords).queryName("cidString").boost(5).operator(Operator.AND);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctWords).queryName("cidPhrase").boost(10).slop(2);
        QueryBuilder matchTag = QueryBuilders.matchQuery("algo_tags", distinctWords).operator(Operator.AND).boost(1);

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId",historyList);
        // noUpdateCount of 1 or more is excluded along with status 2 and history.
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().
                mustNot(excludeQuery).
                mustNot(excludeHisQuery).
                mustNot(noUpdateQuery).
                should(matchTitleString).
                should(matchTitlePhrase).
                should(matchCidString).
                should(matchCidPhrase).
                should(matchTag);

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(15).operator(Operator.AND);
                        QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(20).slop(2);
                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(5).operator(Operator.AND);
                        QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(10).slop(2);
                        QueryBuilder newMatchTag = QueryBuilders.matchQuery("algo_tags", newDistinctWords).operator(Operator.AND).boost(1);
                        finalQuery.should(newMatchTitleString).should(newMatchTitlePhrase).should(newMatchCidString).should(newMatchCidPhrase).should(newMatchTag);

                        // The second round skips the key already swapped. newDistinctWords
                        // accumulates each further swap, so the last clauses added carry all the
                        // swaps.
                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                continue;
                            }
                            if (distinctWords.contains(newKey)) {
                                List<String> newValue = synonymWordsMap.get(newKey);
                                for (String newWord : newValue) {
                                    newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                    QueryBuilder addMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(15).operator(Operator.AND);
                                    QueryBuilder addMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(20).slop(2);
                                    QueryBuilder addMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(5).operator(Operator.AND);
                                    QueryBuilder addMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(10).slop(2);
                                    QueryBuilder addMatchTag = QueryBuilders.matchQuery("algo_tags", newDistinctWords).operator(Operator.AND).boost(1);
                                    finalQuery.should(addMatchTitleString).should(addMatchTitlePhrase).should(addMatchCidString).should(addMatchCidPhrase).should(addMatchTag);

                                }
                            }
                        }
                    }
                }
            }
        }

        // At least one text clause across all variants must match.
        finalQuery.minimumShouldMatch(1);
        //站点过滤
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
    * Builds Elasticsearch queries for item search: match queries for movies, products, categories,
    * fully matched terms and KNN-style final matches, applying synonyms, history exclusions and filters.
    */

    /**
     * 电影意图 Query
     *
     * @param taichiContext
     * @param source
     * @param distinctWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchMovieMatchQuery(TaichiContext taichiContext, Integer source, String distinctWords, List<String> historyList) {
        // Movie recall: algo_special_cate_tag must match 'movie', and all query words must appear
        // in origin_title (15) or in categoryIds (5).
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(15).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(5).operator(Operator.AND);

        QueryBuilder movieQueryString = QueryBuilders.matchQuery("algo_special_cate_tag", "movie");

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        // allQuery exclusions go in before the movie requirement and the text shoulds.
        finalQuery = allQuery(finalQuery, historyList);
        finalQuery.must(movieQueryString).should(matchTitleString).should(matchCidString);
        // With the movie tag as a must, minimumShouldMatch(1) is what forces one text clause to
        // match.
        finalQuery.minimumShouldMatch(1);
        Map<String, List<Object>> filterMap;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * 普通商品意图query
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param cidSpecialList
     * @param brandWords
     * @param productWords
     * @param attributeWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchProductMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, List<String> cidSpecialList, String brandWords, String productWords, String attributeWords, List<String> historyList) {
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        //商品query
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

        // Product words give an exact keyword clause (100) plus substring-keyed synonym rewrites
        // (40).
        if (StringUtils.isNotBlank(productWords)) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords)
                    .boost(100);
            finalProductQuery.should(productWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (productWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(productWords, key, word);
                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }

        //属性query
        QueryReWriteTool.attributeJudge(attributeWords + " " + brandWords);
        // Attribute and brand words are joined with a space and matched together with AND. When
        // one part is blank, the string still holds the other. Example: attributeWords 'red' with
        // brandWords 'nova' requires both words in title or in cid.
        if (StringUtils.isNotBlank(attributeWords) || StringUtils.isNotBlank(brandWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", attributeWords + " " + brandWords).queryName("titleString")
                    .boost(30).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);
            QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", attributeWords + " " + brandWords).queryName("cidString")
                    .boost(20).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if ((attributeWords + " " + brandWords).contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(attributeWords + " " + brandWords, key, word);
                            QueryBuilder newAttributeWordsQueryString = QueryBuilders.matchQuery("title", newAttributeWords)
                                    .queryName("titleString").boost(25).operator(Operator.AND);
                            finalAttributeQuery.should(newAttributeWordsQueryString);

                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newAttributeWords).queryName("cidString")
                                    .boost(15).operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }
            finalAttributeQuery.minimumShouldMatch(1);
            finalQuery.must(finalAttributeQuery);
        }
        // A non-empty cidSpecialList requires one of those special category tags.
        if (!cidSpecialList.isEmpty()) {
            StringUtils.join(cidSpecialList, " ");
            QueryBuilder specialCidQueryString = QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
            finalQuery.must(specialCidQueryString);
        }

        // 过滤掉非正常状态的
        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        //过滤掉history
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        //过滤掉noUpdateCount >0
        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);
        // Exclusions are inline: status 2, history and noUpdateCount of at least 1, with no mark,
        // source-88 or opposite-word rules.
        finalQuery.mustNot(excludeQuery).mustNot(excludeHisQuery).mustNot(noUpdateQuery);

        Map<String, List<Object>> filterMap;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * endWords match query
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param otherWords
     * @param productWords
     * @param brandWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchProductEndMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String otherWords, String productWords, String brandWords, List<String> historyList) {
        // End-word recall. The item's end word must equal the product's last word or a synonym's
        // last word, with optional brand and attribute groups and the shared exclusions.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        //商品query
        BoolQueryBuilder finalProductEndQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalDistinctQuery = QueryBuilders.boolQuery();
        List<String> productEndWordsList = new ArrayList<String>();

        // productWords must be non-null. Its last word is the end word, e.g. 'leather ankle boots'
        // gives 'boots'.
        List<String> productWordsList = Arrays.asList(productWords.split(" "));
        productEndWordsList.add(productWordsList.get(productWordsList.size() - 1));

        if (!synonymWordsMap.isEmpty()) {
            // Only a key equal to the whole productWords string adds synonym end words.
            if (synonymWordsMap.containsKey(productWords)) {//to do 是否正确 key == value
                List<String> value = synonymWordsMap.get(productWords);
                for (String word : value) {
                    String newProductWords = QueryReWriteTool.getReplace(productWords, productWords, word);
                    List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                    productEndWordsList.add(newProductWordsList.get(newProductWordsList.size() - 1));
                }
            }
        }

        for (String productEnd : productEndWordsList) {
            // The end-word match is a must with boost 10000 per alternative, so the item's end
            // word decides inclusion.
            QueryBuilder productEndQueryString = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEnd).boost(10000);
            finalProductEndQuery.should(productEndQueryString);
        }
        finalProductEndQuery.minimumShouldMatch(1);
        finalQuery.must(finalProductEndQuery);

        if (StringUtils.isNotBlank(brandWords)) {
            BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

            // Brand field at 100, whole-string brand synonyms at 40, and a brand phrase in the
            // title at 10 when product words exist.
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                if (synonymWordsMap.containsKey(brandWords)) {//to do 是否正确 key == value
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty()) {
                    if (synonymWordsMap.containsKey(brandWords)) {//to do 是否正确 key == value
                        List<String> value = synonymWordsMap.get(brandWords);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // Attribute words must all appear in origin_title (30), or a substring-keyed synonym
        // rewrite of them (25).
        if (StringUtils.isNotBlank(otherWords)) {
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", otherWords).queryName("titleString")
                    .boost(30).operator(Operator.AND);
            finalDistinctQuery.should(matchTitleString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (otherWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(otherWords, key, word);
                            QueryBuilder newAttributeWordsQueryString = QueryBuilders.matchQuery("origin_title", newAttributeWords)
                                    .queryName("titleString").boost(25).operator(Operator.AND);
                            finalDistinctQuery.should(newAttributeWordsQueryString);
                        }
                    }
                }
            }
            finalDistinctQuery.minimumShouldMatch(1);
            finalQuery.must(finalDistinctQuery);
        }

        // Opposite words come from otherWords.
        finalQuery = allSearchQuery(finalQuery, historyList, source, otherWords);
        Map<String, List<Object>> filterMap;

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    /**
     * cidWordsMatch
     *
     * @param taichiContext
     * @param source
     * @param cidSpecialList
     * @param finalWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchCidMatchQuery(TaichiContext taichiContext, Integer source, List<String> cidSpecialList,
                                                       String finalWords, List<String> historyList) {
        // Category and wording recall. Each non-empty input adds a must. With an empty
        // cidSpecialList and blank finalWords, only the shared exclusions, the source filter and
        // filterMap restrict results.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        if (!cidSpecialList.isEmpty()) {
            QueryBuilder specialCidQueryString = QueryBuilders.termsQuery("algo_special_cate_tag", cidSpecialList);
            finalQuery.must(specialCidQueryString);
        }
        if (StringUtils.isNotBlank(finalWords)) {
            // Every word of finalWords must appear in origin_title.
            QueryBuilder finalWordsQueryString = QueryBuilders.matchQuery("origin_title", finalWords).operator(Operator.AND);
            finalQuery.must(finalWordsQueryString);
        }

        finalQuery = allSearchQuery(finalQuery, historyList, source, finalWords);
        Map<String, List<Object>> filterMap;
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * Rescores a fixed id set. validIdList is a must, and at least one of the title (100),
     * categoryIds (90) or synonym rewrite clauses (50, 40) must match. Opposite words come from
     * allWords rather than distinctWords.
     */
    public static BoolQueryBuilder searchKnnFinalMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String distinctWords, List<String> historyList, List<String> validIdList, String allWords) {
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(100).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(90).operator(Operator.AND);

        QueryBuilder validIdQuery = QueryBuilders.termsQuery("tradeItemId", validIdList);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery = allSearchQuery(finalQuery, historyList, source, allWords);
        finalQuery.must(validIdQuery).should(matchTitleString).should(matchCidString);

        // gotWordList records each rewritten string already added, so the same variant is never
        // added twice, even when different key orders produce it.
        List<String> gotWordList = new ArrayList<String>();

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        //首轮换词
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        for (String newKey : synonymWordsMap.keySet()) {
                            // The first-round variant is added when the inner loop reaches the
                            // same key. Other contained keys chain further swaps onto
                            // newDistinctWords.
                            if (newKey.equals(key)) {
                                if (gotWordList.contains(newDistinctWords)) {
                                    continue;
                                } else {
                                    gotWordList.add(newDistinctWords);
                                }
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                        .boost(50).operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                        .boost(40).operator(Operator.AND);
                                finalQuery.should(newMatchTitleString).should(newMatchCidString);
                            } else {
                                if (distinctWords.contains(newKey)) {
                                    //二轮换词
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                        if (gotWordList.contains(newDistinctWords)) {
                                            continue;
                                        } else {
                                            gotWordList.add(newDistinctWords);
                                        }
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                                .boost(50).operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                                .boost(40).operator(Operator.AND);
                                        finalQuery.should(newMatchTitleString).should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // With the id set as a must, minimumShouldMatch(1) is what forces a text match.
        finalQuery.minimumShouldMatch(1);
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap;
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }


    /**
     * fullMatchQuery
     *
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param distinctWords
     * @param brandWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap, String distinctWords, String brandWords, List<String> historyList) {
        // Full-query recall like searchKnnFinalMatchQuery, without an id set. Any of the title,
        // category or synonym clauses must match, and a brand phrase group is a must when
        // brandWords exist.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString")
                .boost(100).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString")
                .boost(90).operator(Operator.AND);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();

        // Shared exclusions are added first, with opposite words from distinctWords.
        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);
        finalQuery.should(matchTitleString).should(matchCidString);

        if (StringUtils.isNotBlank(brandWords)) {
            // The brand must appear as a phrase in origin_title (100), or a whole-string synonym
            // of it must (40).
            QueryBuilder brandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(100);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                if (synonymWordsMap.containsKey(brandWords)) {//todo 是否正确 key == value
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(40);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);
            finalQuery.must(finalBrandQuery);
        }

        // The same dedup list and two-round synonym chaining as searchKnnFinalMatchQuery.
        List<String> gotWordList = new ArrayList<String>();

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        //首轮换词
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);
                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                if (gotWordList.contains(newDistinctWords)) {
                                    continue;
                                } else {
                                    gotWordList.add(newDistinctWords);
                                }
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                        .boost(50).operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                        .boost(40).operator(Operator.AND);
                                finalQuery.should(newMatchTitleString).should(newMatchCidString);
                            } else {
                                if (distinctWords.contains(newKey)) {
                                    //二轮换词
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);
                                        if (gotWordList.contains(newDistinctWords)) {
                                            continue;
                                        } else {
                                            gotWordList.add(newDistinctWords);
                                        }
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString")
                                                .boost(50).operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString")
                                                .boost(40).operator(Operator.AND);
                                        finalQuery.should(newMatchTitleString).should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The bool holds only must and must_not besides the shoulds, so one text clause has to
        // match.
        finalQuery.minimumShouldMatch(1);
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }
        Map<String, List<Object>> filterMap;
        filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }



    /**
     * 同类目完全匹配查询：title/cid 匹配、同义词替换、商品词及品牌词加权
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param distinctWords
     * @param brandWords
     * @param sameProductList
     * @param productEndWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchSameCidFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            String distinctWords, String brandWords, List<String> sameProductList, String productEndWords, List<String> historyList) {

        // Full-query recall within one product family. One word of sameProductList must equal the
        // product keyword, and productEndWords must match the end-word field. Brand and text
        // clauses work as in searchFullyMatchQuery, but with single-round synonyms.
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", distinctWords).queryName("titleString").boost(100f).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", distinctWords).queryName("cidString").boost(90f).operator(Operator.AND);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        finalQuery = allSearchQuery(finalQuery, historyList, source, distinctWords);

        // valid_flag 1 items are excluded, as in searchOthersMatchQuery.
        QueryBuilder validItemQuery = QueryBuilders.matchQuery("valid_flag", 1);
        finalQuery.mustNot(validItemQuery);

        finalQuery.should(matchTitleString);
        finalQuery.should(matchCidString);

        // product
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        for (String productWords : sameProductList) {
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);
            finalProductQuery.minimumShouldMatch(1);
        }
        // With an empty sameProductList this must is an empty bool and matches every document.
        finalQuery.must(finalProductQuery);

        // The end-word match is a must without a boost, so it restricts candidates.
        QueryBuilder productWordsEndQuery = QueryBuilders.matchQuery("algo_update_product_end.keyword", productEndWords);
        finalQuery.must(productWordsEndQuery);

        // brand
        if (StringUtils.isNotBlank(brandWords)) {
            BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100f);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                List<String> value = synonymWordsMap.get(brandWords);
                for (String word : value) {
                    String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                    QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40f);
                    finalBrandQuery.should(newBrandWordsQueryString);
                }
            }

            // The brand phrase in the title is offered only when there are same-category words.
            if (!sameProductList.isEmpty()) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchPhraseQuery("origin_title", brandWords).boost(10f);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty() && synonymWordsMap.containsKey(brandWords)) {
                    List<String> value = synonymWordsMap.get(brandWords);
                    for (String word : value) {
                        String newBrandWords = QueryReWriteTool.getReplace(brandWords, brandWords, word);
                        QueryBuilder newBrandWordsQueryString = QueryBuilders.matchPhraseQuery("origin_title", newBrandWords).boost(5f);
                        finalBrandQuery.should(newBrandWordsQueryString);
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);

            finalQuery.must(finalBrandQuery);
        }

        // Single-round synonyms: each substring key contained in distinctWords yields a title (50)
        // and category (40) AND match per synonym.
        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);

                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newDistinctWords).queryName("titleString").boost(50f)
                                .operator(Operator.AND);
                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newDistinctWords).queryName("cidString").boost(40f)
                                .operator(Operator.AND);
                        finalQuery.should(newMatchTitleString);
                        finalQuery.should(newMatchCidString);
                    }
                }
            }
        }

        finalQuery.minimumShouldMatch(1);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 混合产品完全匹配查询：title/cid 短语及字符串匹配、同义词替换、商品词加权
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param cidSpecialList
     * @param distinctWords
     * @param withoutStop
     * @param productWords
     * @param oriProductWords
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchMixProductFullyMatchQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            List<String> cidSpecialList, String distinctWords, String withoutStop, String productWords, String oriProductWords,
            List<String> historyList) {

        // slop 0 means the words must appear adjacent and in order. Exact phrase matches in title
        // (200) and cid (190) rank above the phrase without stop words (150, 140) and above the
        // loose AND matches (100, 90).
        QueryBuilder matchTitlePhrase = QueryBuilders.matchPhraseQuery("title", distinctWords).queryName("titlePhrase").boost(200f).slop(0);
        QueryBuilder matchCidPhrase = QueryBuilders.matchPhraseQuery("cid", distinctWords).queryName("cidPhrase").boost(190f).slop(0);

        // withoutStop supplies a second phrase form of the query for the 150 and 140 clauses.
        QueryBuilder matchTitleWithoutPhrase = QueryBuilders.matchPhraseQuery("title", withoutStop).queryName("titlePhrase").boost(150f).slop(0);
        QueryBuilder matchCidWithoutPhrase = QueryBuilders.matchPhraseQuery("cid", withoutStop).queryName("cidPhrase").boost(140f).slop(0);

        QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", distinctWords).queryName("titleString").boost(100f).operator(Operator.AND);
        QueryBuilder matchCidString = QueryBuilders.matchQuery("cid", distinctWords).queryName("cidString").boost(90f).operator(Operator.AND);

        QueryBuilder excludeQuery = QueryBuilders.matchQuery("status", 2);
        QueryBuilder excludeHisQuery = QueryBuilders.termsQuery("tradeItemId", historyList);

        QueryBuilder noUpdateQuery = QueryBuilders.rangeQuery("noUpdateCount").gte(1);

        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        // When productWords is blank, finalProductQuery stays an empty bool, and the must below
        // matches every document.
        if (StringUtils.isNotBlank(productWords)) {
            // algo_update_product is matched analyzed, with the default OR operator, so any
            // product word satisfies this clause.
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);

                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            Collections.sort(newProductWordsList);
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();

                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product", newProductWords).boost(40f);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
        }

        // The product group is a must, the exclusions are must_not, and the six text forms are
        // shoulds.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery()
                .must(finalProductQuery)
                .mustNot(excludeQuery)
                .mustNot(excludeHisQuery)
                .mustNot(noUpdateQuery)
                .should(matchTitlePhrase)
                .should(matchCidPhrase)
                .should(matchTitleWithoutPhrase)
                .should(matchCidWithoutPhrase)
                .should(matchTitleString)
                .should(matchCidString);

        if (!synonymWordsMap.isEmpty()) {
            for (String key : synonymWordsMap.keySet()) {
                if (distinctWords.contains(key)) {
                    List<String> value = synonymWordsMap.get(key);
                    for (String word : value) {
                        String newDistinctWords = QueryReWriteTool.getReplace(distinctWords, key, word);

                        for (String newKey : synonymWordsMap.keySet()) {
                            if (newKey.equals(key)) {
                                // Synonym variants get lower weights: phrases at 100 and 90, AND
                                // matches at 50 and 40.
                                QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(100f)
                                        .slop(0);
                                QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(90f).slop(0);
                                QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(50f)
                                        .operator(Operator.AND);
                                QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(40f)
                                        .operator(Operator.AND);

                                finalQuery.should(newMatchTitlePhrase);
                                finalQuery.should(newMatchCidPhrase);
                                finalQuery.should(newMatchTitleString);
                                finalQuery.should(newMatchCidString);
                            } else {
                                if (distinctWords.contains(newKey)) {
                                    List<String> newValue = synonymWordsMap.get(newKey);
                                    for (String newWord : newValue) {
                                        newDistinctWords = QueryReWriteTool.getReplace(newDistinctWords, newKey, newWord);

                                        QueryBuilder newMatchTitlePhrase = QueryBuilders.matchPhraseQuery("title", newDistinctWords).queryName("titlePhrase").boost(100f)
                                                .slop(0);
                                        QueryBuilder newMatchCidPhrase = QueryBuilders.matchPhraseQuery("cid", newDistinctWords).queryName("cidPhrase").boost(90f)
                                                .slop(0);
                                        QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("title", newDistinctWords).queryName("titleString").boost(50f)
                                                .operator(Operator.AND);
                                        QueryBuilder newMatchCidString = QueryBuilders.matchQuery("cid", newDistinctWords).queryName("cidString").boost(40f)
                                                .operator(Operator.AND);

                                        finalQuery.should(newMatchTitlePhrase);
                                        finalQuery.should(newMatchCidPhrase);
                                        finalQuery.should(newMatchTitleString);
                                        finalQuery.should(newMatchCidString);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // One text clause, original or synonym, must match.
        finalQuery.minimumShouldMatch(1);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 按搜索源及查询词构建查询
     * 
     * @param taichiContext
     * @param source
     * @param sourceIdList
     * @param sourceQuery
     * @param historyList
     * @return
     */
    public static BoolQueryBuilder searchWebsiteQuery(TaichiContext taichiContext, Integer source, List<String> sourceIdList, String sourceQuery,
            List<String> historyList) {

        // Site-restricted recall. Each id in sourceIdList is its own must match on source, so with
        // several ids an item has to match all of them.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();

        // 搜索源
        for (String id : sourceIdList) {
            QueryBuilder idQueryString = QueryBuilders.matchQuery("source", id);
            finalQuery.must(idQueryString);
        }

        // When sourceQuery is set, all its words must appear in origin_title or in cid. Otherwise
        // any item of the source qualifies.
        if (StringUtils.isNotBlank(sourceQuery)) {
            // title string
            QueryBuilder sourceQueryTitleString = QueryBuilders.matchQuery("origin_title", sourceQuery).operator(Operator.AND);
            finalQuery.should(sourceQueryTitleString);

            QueryBuilder sourceQueryCidString = QueryBuilders.matchQuery("cid", sourceQuery).operator(Operator.AND);
            finalQuery.should(sourceQueryCidString);
            finalQuery.minimumShouldMatch(1);
        }

        // allQuery adds the status, history and mark exclusions.
        finalQuery = allQuery(finalQuery, historyList);

        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }

        return finalQuery;
    }

    /**
     * 按搜索源、品牌词、商品词及属性词构建查询
     * 
     * @param taichiContext
     * @param source
     * @param synonymWordsMap
     * @param brandWords
     * @param productWords
     * @param oriProductWords
     * @param othersWords
     * @param historyList
     * @param sourceIdList
     * @return
     */
    public static BoolQueryBuilder searchWebsiteProductQuery(TaichiContext taichiContext, Integer source, Map<String, List<String>> synonymWordsMap,
            String brandWords, String productWords, String oriProductWords, String othersWords, List<String> historyList, List<String> sourceIdList) {

        // Site-restricted structured recall: the brand, product and attribute groups of
        // searchOthersMatchQuery, with substring-keyed synonyms, inside the sources in
        // sourceIdList.
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalProductQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalBrandQuery = QueryBuilders.boolQuery();
        BoolQueryBuilder finalAttributeQuery = QueryBuilders.boolQuery();

        // 搜索源
        for (String id : sourceIdList) {
            QueryBuilder idQueryString = QueryBuilders.matchQuery("source", id);
            finalQuery.must(idQueryString);
        }

        // brand
        if (StringUtils.isNotBlank(brandWords)) {
            // Brand field at 100 and substring synonym rewrites at 40; with product words present,
            // all brand terms in the title at 10 and synonyms at 5.
            QueryBuilder brandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", brandWords).boost(100f);
            finalBrandQuery.should(brandWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (brandWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);

                            QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("brand.keyword_normalize", newBrandWords).boost(40f);
                            finalBrandQuery.should(newBrandWordsQueryString);
                        }
                    }
                }
            }

            if (StringUtils.isNotBlank(productWords)) {
                QueryBuilder brandWordsQueryNewString = QueryBuilders.matchQuery("origin_title", brandWords).operator(Operator.AND).boost(10f);
                finalBrandQuery.should(brandWordsQueryNewString);

                if (!synonymWordsMap.isEmpty()) {
                    for (String key : synonymWordsMap.keySet()) {
                        if (brandWords.contains(key)) {
                            List<String> value = synonymWordsMap.get(key);
                            for (String word : value) {
                                String newBrandWords = QueryReWriteTool.getReplace(brandWords, key, word);

                                QueryBuilder newBrandWordsQueryString = QueryBuilders.matchQuery("origin_title", newBrandWords).operator(Operator.AND).boost(5f);
                                finalBrandQuery.should(newBrandWordsQueryString);
                            }
                        }
                    }
                }
            }

            finalBrandQuery.minimumShouldMatch(1);

            finalQuery.must(finalBrandQuery);
        }

        // product 商品词
        if (StringUtils.isNotBlank(productWords)) {
            // Exact product keyword at 100; synonym rewrites of oriProductWords are sorted
            // alphabetically and weigh 40.
            QueryBuilder productWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", productWords).boost(100f);
            finalProductQuery.should(productWordsQueryString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (oriProductWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newProductWords = QueryReWriteTool.getReplace(oriProductWords, key, word);

                            List<String> newProductWordsList = Arrays.asList(newProductWords.split(" "));
                            Collections.sort(newProductWordsList);
                            newProductWords = StringUtils.join(newProductWordsList, " ").trim();

                            QueryBuilder newProductWordsQueryString = QueryBuilders.matchQuery("algo_update_product.keyword", newProductWords).boost(40f);
                            finalProductQuery.should(newProductWordsQueryString);
                        }
                    }
                }
            }
            finalProductQuery.minimumShouldMatch(1);
            finalQuery.must(finalProductQuery);
        }

        // 属性词 title + cid
        if (StringUtils.isNotBlank(othersWords)) {

            // Attribute words must all appear in origin_title (30) or in categoryIds (20), or a
            // synonym rewrite must (25, 15).
            QueryBuilder matchTitleString = QueryBuilders.matchQuery("origin_title", othersWords).queryName("titleString").boost(30f).operator(Operator.AND);
            finalAttributeQuery.should(matchTitleString);

            QueryBuilder matchCidString = QueryBuilders.matchQuery("categoryIds", othersWords).queryName("cidString").boost(20f).operator(Operator.AND);
            finalAttributeQuery.should(matchCidString);

            if (!synonymWordsMap.isEmpty()) {
                for (String key : synonymWordsMap.keySet()) {
                    if (othersWords.contains(key)) {
                        List<String> value = synonymWordsMap.get(key);
                        for (String word : value) {
                            String newAttributeWords = QueryReWriteTool.getReplace(othersWords, key, word);

                            QueryBuilder newMatchTitleString = QueryBuilders.matchQuery("origin_title", newAttributeWords).queryName("titleString").boost(25f)
                                    .operator(Operator.AND);
                            finalAttributeQuery.should(newMatchTitleString);

                            QueryBuilder newMatchCidString = QueryBuilders.matchQuery("categoryIds", newAttributeWords).queryName("cidString").boost(15f)
                                    .operator(Operator.AND);
                            finalAttributeQuery.should(newMatchCidString);
                        }
                    }
                }
            }

            finalAttributeQuery.minimumShouldMatch(1);

            finalQuery.must(finalAttributeQuery);
        }

        // The source-88 rule uses the id list parsed as one integer. ['12'] gives 12, while two
        // ids such as '12 15' fail to parse, log a warning and give -1, so source 88 items are
        // then excluded.
        Integer sourceId = -1;
        try {
            sourceId = Integer.valueOf(StringUtils.join(sourceIdList, " ").trim());
        } catch (Exception e) {
            log.warn("sourceId result wrong");
        }
        finalQuery = allSearchQuery(finalQuery, historyList, sourceId, othersWords);

        // source filter
        if (source > 0) {
            finalQuery.filter(QueryBuilders.termQuery("source", source.toString()));
        }

        // add filter
        @SuppressWarnings("unchecked")
        Map<String, List<Object>> filterMap = (Map<String, List<Object>>) taichiContext.getTaichiParam().getParams().get("filterMap");
        if (null != filterMap && filterMap.size() >= 1) {
            finalQuery = SearchFilterTool.filterSplit(finalQuery, filterMap);
        }
        return finalQuery;
    }

    /**
    * Static factory methods that build Elasticsearch multi-search and search requests for item lookups,
    * covering tag aggregations, top-ranked item queries, collapsed results and source-based queries.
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
        // Tag facets for a search page. Every sub-request sets size 0, so only buckets come back.
        // Title, cid, attribute and price buckets use finalQueryFirst; brand and source buckets
        // use finalQueryAll. This request returns the top 10 algo_relate_cid values that have at
        // least 5 matching items.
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
        // Attribute buckets read the keyword subfield, so each whole attribute value forms one
        // bucket.
        SearchRequest searchRequestAttribute = new SearchRequest("item_search")
                .source(sourceBuilderAttribute);


        //根据品牌tag 聚合
        AggregationBuilder aggBrand = AggregationBuilders
                .terms("algo_brand")
                .field("brand.keyword")
                .size(10)
                .minDocCount(1)
                .shardSize(1);
        // Brand and source buckets need only 1 item each to appear.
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
        // Price ranges step by priceUnit. i = 0 gives everything below 10000, a middle i gives
        // [10000·i, 10000·(i+1)), e.g. i = 3 gives [30000, 40000), and the last gives 1000000 and
        // above.
        int priceUnit = 10000;
        int priceRangeNum = 100;
        for (int i = 0; i < priceRangeNum; i++) {
            if (i == 0) {
                aggPrice.addUnboundedTo(priceUnit);
            } else if (i == (priceRangeNum - 1)) {
                aggPrice.addUnboundedFrom(priceUnit * priceRangeNum);
            } else {
                aggPrice.addRange(priceUnit * i, priceUnit * (i + 1));
            }
        }
        // keyed(true) returns price buckets as an object keyed by range label rather than an
        // array.
        SearchSourceBuilder sourceBuilderPrice = SearchSourceBuilder.searchSource()
                .query(finalQueryFirst)
                .aggregation(aggPrice)
                .size(0);
        // Multi-search responses come back in the order the requests are added: title, cid, brand,
        // price, source, attribute. Code reading them by position must follow this order.
        SearchRequest searchRequestPrice = new SearchRequest("item_search")
                .source(sourceBuilderPrice);

        //请求放到一起
        return new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestBrand)
                .add(searchRequestPrice)
                .add(searchRequestSource)
                .add(searchRequestAttribute);
    }

    /**
     * Facet variant: 20 title buckets, 6 cid buckets needing at least 50 items, 6 brand and 6
     * source buckets, and price percentiles 20, 40, 60, 80 and 95 over finalQueryAll instead of
     * fixed ranges. The request order matches searchTagQuery.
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

        // Percentiles give the prices below which 20%, 40%, 60%, 80% and 95% of the matched items
        // fall.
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
        return new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestBrand)
                .add(searchRequestPrice)
                .add(searchRequestSource)
                .add(searchRequestAttribute);
    }

    /**
     * Three facet requests over finalQueryAll, returned in the order title, cid, attribute.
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
        // terminateAfter(400) stops each shard after 400 matching documents, so the cid buckets
        // come from that sample and a bucket needs 50 of those items.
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
        return new MultiSearchRequest()
                .add(searchRequestTitle)
                .add(searchRequestCid)
                .add(searchRequestAttribute);
    }

    /**
     * Wraps finalQuery in the adminWeight and siteMarks rescoring script and returns the top rows
     * hits, with the fields named in the flFields operator param.
     */
    public static SearchRequest TopBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Map<String, Object> params = new HashMap<>();
        params.put("upmark", 1);
        params.put("upfactor", 5);
        params.put("downmark", 2);
        params.put("downfactor", 100000000);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("double score=_score;");
        // A positive adminWeight returns immediately, so siteMarks is ignored for such items.
        // Example: _score 4 with adminWeight 2 gives 4 × 2 × 5 = 40; without adminWeight,
        // siteMarks [2] gives 4 / 100000000.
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
     * Plain top-rows request by relevance. preference(query) routes identical query strings to the
     * same shard copies, so repeated searches return a stable order.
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
     * Collapses hits on source, so each source appears once among the top rows. Each group's inner
     * hits, named 'source', list up to 15 items of that source, or 21 when the request carries a
     * positive source param.
     */
    public static SearchRequest TopCollapseBiz(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                               String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");
        Integer setSize = 15;
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        Integer source = MapUtils.getInteger(taichiParam.getParams(), "source", -1);
        if (source > 0) {
            // Example: source param 12 gives 21 inner hits per group, and no source gives 15.
            setSize = 21;
        }
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.fetchSource(flFields, null);
        InnerHitBuilder innerHitBuilder = new InnerHitBuilder().setName("source").setSize(setSize)
                .setFetchSourceContext(new FetchSourceContext(true, flFields, null));
        // The inner hits return the flFields subset, matching the top-level fetch.
        CollapseBuilder collapse = new CollapseBuilder("source").setInnerHits(innerHitBuilder);
        sourceBuilder.collapse(collapse);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    /**
     * Sorted by product_accuracy descending instead of relevance. With a field sort, Elasticsearch
     * does not compute _score by default.
     */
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

    /**
     * Same as TopNewBizV1, but sort("product_accuracy") uses the default ascending order, lowest
     * accuracy first.
     */
    public static SearchRequest TopNewBizV2(TaichiContext taichiContext, BoolQueryBuilder finalQuery, int rows,
                                            String query) {
        String[] flFields = (String[]) taichiContext.getOperatorParam("flFields");

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(rows);
        sourceBuilder.sort("product_accuracy");
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        searchRequest.preference(query);
        return searchRequest;
    }

    /**
     * Collapses by source, with both the top-level hits and each group's 15 inner hits ordered by
     * product_accuracy descending.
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
     * Adds a product-word bonus before the usual adminWeight and siteMarks factors. Each entry of
     * productList found as a substring of the item's algo_update_product.keyword counts once.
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
        // cnt/num is integer division, equal to 1 only when every word matched. Example:
        // productList [dress, red] against product 'red dress' gives cnt 2, num 2 and a bonus of
        // 10000 × (2 + 1) = 30000; if only 'dress' matched it is 10000 × (1 + 0). An item without
        // a product value gets no bonus.
        stringBuilder.append(
                "if (doc['algo_update_product.keyword'].size() > 0){for (String word: params.productList){if (doc['algo_update_product.keyword'].value.contains(word)){cnt += 1;}" +
                        "num += 1;}if (num > 0){score += params.productWeight * (cnt + cnt/num);}}");
        // The bonus is added before the multipliers, so a positive adminWeight or siteMarks 1
        // scales it too.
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
     * Uses the same rescoring script as TopBiz, but the product_accuracy descending sort decides
     * the order, ahead of the script score.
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
     * Random draw from the given sources: a sourceIds filter and history exclusion, then the same
     * style and album narrowing as styleQuery, shuffled, returning size hits. Unlike styleQuery,
     * status 2 items are not excluded.
     */
    public static SearchRequest SourceItemQuery(TaichiContext taichiContext, List<Integer> sourceIds,
                                                List<String> historyList, int size) {
        QueryBuilder matchSiteQuery = QueryBuilders.termsQuery("source", sourceIds);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("tradeItemId", historyList);
        BoolQueryBuilder itemQuery = QueryBuilders.boolQuery();
        itemQuery.mustNot(excludeQuery);
        itemQuery.filter(matchSiteQuery);

        // styleFlag and albumFlag must be present as Booleans, and each true flag also needs its
        // lists to be non-null.
        boolean flag = (Boolean) taichiContext.getOperatorParam("styleFlag");
        if (flag) {
            List<String> sCidList = (List<String>) taichiContext.getOperatorParam("sCidList");
            List<String> sourceTagList = (List<String>) taichiContext.getOperatorParam("sourceTagList");
            if (!sCidList.isEmpty()) {
                QueryBuilder sCidQuery = QueryBuilders.termsQuery("sCids", sCidList);
                itemQuery.must(sCidQuery);
            }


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
        // Random script order, so the same input yields a different order on each call.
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


  /**
   * Fills three caller-owned bools instead of returning one. subMatchAllQuery gets brand, product
   * and attribute musts, subMatchProductQuery gets only the product must, and subMatchQuery gets a
   * query_string over all words on title and cid. Blank parts add nothing.
   */
  public static void FollowI2IQuery(
      String brandWords,
      String productWords,
      String otherWords,
      BoolQueryBuilder subMatchAllQuery,
      BoolQueryBuilder subMatchProductQuery,
      BoolQueryBuilder subMatchQuery) {

    // allWords is the three parts joined by spaces and trimmed, e.g. '', 'dress', 'red' gives
    // 'dress red'.
    String allWords = (brandWords + " " + productWords + " " + otherWords).trim();

    if (StringUtils.isNotBlank(brandWords) || StringUtils.isNotBlank(productWords)) {
      if (StringUtils.isNotBlank(brandWords)) {
        BoolQueryBuilder brandQuery = QueryBuilders.boolQuery();
        brandQuery.must(QueryBuilders.matchQuery("brand.keyword_normalize", brandWords));
        subMatchAllQuery.must(brandQuery);
      }
      if (StringUtils.isNotBlank(productWords)) {
        BoolQueryBuilder productQuery = QueryBuilders.boolQuery();
        // The same productQuery instance is added to two bools.
        productQuery.must(QueryBuilders.matchQuery("algo_update_product", productWords));
        subMatchAllQuery.must(productQuery);
        subMatchProductQuery.must(productQuery);
      }
    }

    if (StringUtils.isNotBlank(otherWords)) {
      BoolQueryBuilder otherQuery = QueryBuilders.boolQuery();
      QueryBuilder matchTitleString =
          QueryBuilders.matchQuery("origin_title", otherWords)
              .queryName("titleString")
              .boost(30f)
              .operator(Operator.AND);
      // Attribute words must all appear in origin_title (30) or in cid (20).
      otherQuery.should(matchTitleString);
      QueryBuilder matchCidString =
          QueryBuilders.matchQuery("cid", otherWords)
              .queryName("cidString")
              .boost(20f)
              .operator(Operator.AND);
      otherQuery.should(matchCidString);
      otherQuery.minimumShouldMatch(1);
      subMatchAllQuery.must(otherQuery);
    }

    if (StringUtils.isNotBlank(allWords)) {
      QueryStringQueryBuilder allQuery =
          QueryBuilders.queryStringQuery(allWords)
              .field("title", 1.0F)
              .field("cid", 1.0F)
              .boost(3.0F)
              .tieBreaker(0.1F);
      subMatchQuery.must(allQuery);
    }
  }

  /**
   * Spreads items by source using the shared Scatter component and a single BreakUpRule('source',
   * 1, 3), and returns the list that doScatter produces.
   */
  public static List<Map<String, Object>> ScatterSource(List<Map<String, Object>> result) {
    List<Scatter.BreakUpRule> config = new ArrayList<>();
    List<Map<String, Object>> newResult = new ArrayList<>();
    config.add(new Scatter.BreakUpRule("source", 1, 3));
    Scatter scatter = TaichiComponents.getScatter();
    for (Scatter.BreakUpRule rule : config) {
      newResult = scatter.doScatter(result, rule);
    }
    return newResult;
  }

  /**
   * Splits hits into a main list and a low-similarity list by a weighted dot product of each
   * item's CLIP vectors with queryEmb: 0.9 for the title vector, 0.1 for the image vector. Each
   * hit is copied into a new map that gains embScore, and both lists are sorted by embScore
   * descending.
   */
  public static ArrayList<List<Map<String, Object>>> EmbSort(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    // An empty query vector or result returns the input as the first list and an empty second
    // list, unsorted and without embScore.
    if (queryEmb.isEmpty() || result.isEmpty()) {
      resultList.add(result);
      resultList.add(newResultV2);
      return resultList;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);
      List<Double> image_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      List<Double> title_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      // Missing vectors, or a length different from queryEmb, give embScore 0 and keep the item in
      // the main list.
      if (image_item_emb.isEmpty()
          || image_item_emb.size() != queryEmb.size()
          || title_item_emb.isEmpty()
          || title_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        recentMap.put("embScore", 0.0);
        newResultV1.add(recentMap);
        continue;
      }

      double resImageScore = 0.0;
      double resTitleScore = 0.0;
      double resScore = 0.0;
      try {
        for (int i = 0; i < image_item_emb.size(); i++) {
          resImageScore += image_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < title_item_emb.size(); i++) {
          resTitleScore += title_item_emb.get(i) * queryEmb.get(i);
        }
        // Example: a title dot of 0.5 and an image dot of 0.3 give 0.45 + 0.03 = 0.48.
        resScore = resTitleScore * 0.9 + resImageScore * 0.1;
        recentMap.put("embScore", resScore);
        // Only a nonzero score under 0.1 goes to the second list; exactly 0 stays in the main
        // list.
        if (resScore < 0.1 && resScore != 0.0) {
          newResultV2.add(recentMap);
        } else {
          newResultV1.add(recentMap);
        }
      } catch (Exception e) {
        // A failure during the products, e.g. a null element, keeps the item in the main list with
        // embScore 0.
        recentMap.put("embScore", resScore);
        newResultV1.add(recentMap);
      }
    }
    // The comparator casts embScore to Double, and every map here has one set above.
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV2.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    resultList.add(newResultV1);
    resultList.add(newResultV2);

    return resultList;
  }

  /**
   * Image-weighted split: 0.85 image, 0.15 title. Scores above 0.85 go to the first list, and
   * scores from 0.1 to 0.85 or exactly 0 go to the second. The copies also carry embImageScore and
   * embTitleScore.
   */
  public static ArrayList<List<Map<String, Object>>> EmbSortV1(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    // With an empty query vector or result, the input becomes the second list and the first is
    // empty, the reverse of EmbSort.
    if (queryEmb.isEmpty() || result.isEmpty()) {
      resultList.add(newResultV1);
      resultList.add(result);
      return resultList;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);
      List<Double> image_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      List<Double> title_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      if (image_item_emb.isEmpty()
          || image_item_emb.size() != queryEmb.size()
          || title_item_emb.isEmpty()
          || title_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        recentMap.put("embScore", 0.0);
        // Missing or mismatched vectors put the item in the second list with score 0.
        newResultV2.add(recentMap);
        continue;
      }

      double resImageScore = 0.0;
      double resTitleScore = 0.0;
      double resScore = 0.0;
      try {
        for (int i = 0; i < image_item_emb.size(); i++) {
          resImageScore += image_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < title_item_emb.size(); i++) {
          resTitleScore += title_item_emb.get(i) * queryEmb.get(i);
        }
        // Example: an image dot of 0.9 and a title dot of 0.8 give 0.765 + 0.12 = 0.885, which
        // lands in the first list.
        resScore = resTitleScore * 0.15 + resImageScore * 0.85;
        recentMap.put("embScore", resScore);
        recentMap.put("embImageScore", resImageScore);
        recentMap.put("embTitleScore", resTitleScore);
        // 低于0.1且非0的item被丢弃
        if (resScore > 0.85) {
          newResultV1.add(recentMap);
        } else if ((resScore <= 0.85 && resScore >= 0.1) || resScore == 0.0) {
          newResultV2.add(recentMap);
        }
      } catch (Exception e) {
        recentMap.put("embScore", resScore);
        newResultV2.add(recentMap);
      }
    }
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV2.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    resultList.add(newResultV1);
    resultList.add(newResultV2);

    return resultList;
  }

  // 图片排序, 图片占0.85, 文字占0.15
  public static List<Map<String, Object>> EmbSortV2(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    // Single sorted list with the same 0.85 image and 0.15 title score; nothing is dropped. Unlike
    // the other EmbSort methods, it writes embScore into the input maps themselves rather than
    // into copies.
    List<Map<String, Object>> newResult = new ArrayList<>();

    // An empty query vector or result returns a new list holding the same maps, unsorted.
    if (queryEmb.isEmpty() || result.isEmpty()) {
      newResult.addAll(result);
      return newResult;
    }
    for (Map<String, Object> tmp : result) {
      List<Double> image_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      List<Double> title_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      if (image_item_emb.isEmpty()
          || image_item_emb.size() != queryEmb.size()
          || title_item_emb.isEmpty()
          || title_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        tmp.put("embScore", 0.0);
        newResult.add(tmp);
        continue;
      }

      double resImageScore = 0.0;
      double resTitleScore = 0.0;
      double resScore = 0.0;
      try {
        for (int i = 0; i < image_item_emb.size(); i++) {
          resImageScore += image_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < title_item_emb.size(); i++) {
          resTitleScore += title_item_emb.get(i) * queryEmb.get(i);
        }
        // Example: an image dot of 0.6 and a title dot of 0.2 give 0.51 + 0.03 = 0.54.
        resScore = resTitleScore * 0.15 + resImageScore * 0.85;
        tmp.put("embScore", resScore);
        tmp.put("embImageScore", resImageScore);
        tmp.put("embTitleScore", resTitleScore);
      } catch (Exception e) {
        tmp.put("embScore", resScore);
      }
      newResult.add(tmp);
    }
    newResult.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    return newResult;
  }

  // 图片与标题相似度加权排序
  public static List<Map<String, Object>> imageAndTitleEmbSort(
      List<Map<String, Object>> result, List<Double> oriTxtEmb, List<Double> oriImgEmb) {
    // Scores each hit against a reference item's title and image vectors (0.15 and 0.85), sorts
    // the input list in place by embScore descending, then removes near-duplicate images through
    // sameImageDelete. Any empty input returns the input unchanged.
    if (oriTxtEmb.isEmpty()) {
      return result;
    }
    if (oriImgEmb.isEmpty()) {
      return result;
    }
    if (result.isEmpty()) {
      return result;
    }

    for (Map<String, Object> tmp : result) {
      List<Double> txtEmb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      List<Double> imgEmb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      // Vectors are checked against the reference vectors' own lengths; a mismatch gives score 0.
      if (txtEmb.isEmpty()
          || txtEmb.size() != oriTxtEmb.size()
          || imgEmb.isEmpty()
          || imgEmb.size() != oriImgEmb.size()) {
        tmp.put("embScore", 0.0);
        continue;
      }

      double resScore = 0.0;
      double resTxtScore = 0.0;
      double resImgScore = 0.0;
      try {
        for (int i = 0; i < txtEmb.size(); i++) {
          resTxtScore += txtEmb.get(i) * oriTxtEmb.get(i);
        }
        for (int i = 0; i < imgEmb.size(); i++) {
          resImgScore += imgEmb.get(i) * oriImgEmb.get(i);
        }
        resScore = 0.85 * resImgScore + 0.15 * resTxtScore;
        tmp.put("embScore", resScore);
      } catch (Exception e) {
        tmp.put("embScore", resScore);
      }
    }
    result.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    // Dedup runs after sorting, so within each near-duplicate group the scan meets items in score
    // order.
    result = sameImageDelete(result);

    return result;
  }

  /**
   * Partitions hits by how close their algo_update_product is to the query's product words. Items
   * whose product scores at least 0.5 against the product-words embedding form the first list, and
   * all others the second, each in input order.
   */
  public static ArrayList<List<Map<String, Object>>> policyWithProductSim(
      List<Map<String, Object>> inputResult, List<String> productWordsList) {

    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();

    if (productWordsList.isEmpty() || inputResult.isEmpty()) {
      newResultV1.addAll(inputResult);

      resultList.add(newResultV1);
      resultList.add(newResultV2);
      return resultList;
    }

    // Sorts the caller's productWordsList in place before joining, e.g. [shoes, running] becomes
    // 'running shoes'.
    Collections.sort(productWordsList);
    String productWords = StringUtils.join(productWordsList, " ").trim();
    List<Float> queryEmb = EsTool.getTxtStringEmb(productWords);
    // When no query embedding comes back, every input item goes to the first list, as in the
    // empty-input case above.
    if (queryEmb.isEmpty()) {
      newResultV1.addAll(inputResult);
      resultList.add(newResultV1);
      resultList.add(newResultV2);
      return resultList;
    }

    // The list drops duplicates but keeps first-seen order, because productEmbList is read by index
    // and must line up with productList.
    List<String> productList = new ArrayList<>();
    for (Map<String, Object> fullyRes : inputResult) {
      String product = MapUtils.getString(fullyRes, "algo_update_product", "");
      if (StringUtils.isNotBlank(product)
          && !product.equals("-.NULL.-")
          && !productList.contains(product)) {
        productList.add(product);
      }
    }
    // One embedding per distinct product, read by index in the same order as productList.
    List<List<Float>> productEmbList = EsTool.getTxtListEmb(productList);

    Set<String> keptProductSet = new HashSet<>();
    for (int i = 0; i < productEmbList.size(); ++i) {
      List<Float> nowEmb = productEmbList.get(i);
      float score = 0;
      for (int j = 0; j < nowEmb.size(); ++j) {
        score = score + nowEmb.get(j) * queryEmb.get(j);
      }
      // Products scoring under 0.5 are left out of keptProductSet.
      if (score < 0.5) {
        continue;
      }
      keptProductSet.add(productList.get(i));
    }

    // Blank or '-.NULL.-' products were never scored, so those items always go to the second list.
    for (Map<String, Object> fullyRes : inputResult) {
      String product = MapUtils.getString(fullyRes, "algo_update_product", "");
      if (keptProductSet.contains(product)) {
        newResultV1.add(fullyRes);
      } else {
        newResultV2.add(fullyRes);
      }
    }

    resultList.add(newResultV1);
    resultList.add(newResultV2);
    return resultList;
  }

  /**
   * Three-way split with 0.85 image and 0.15 title weights. Scores of at least 0.5 go first;
   * scores from 0.15 up to 0.5, or exactly 0, go second; anything lower, negatives included, goes
   * third. Missing vectors and failures go second with score 0.
   */
  public static ArrayList<List<Map<String, Object>>> EmbSortV3(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    List<Map<String, Object>> newResultV3 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    // An empty query vector or result returns the input as the first list plus two empty lists.
    if (queryEmb.isEmpty() || result.isEmpty()) {
      newResultV1.addAll(result);
      resultList.add(newResultV1);
      resultList.add(newResultV2);
      resultList.add(newResultV3);
      return resultList;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);
      List<Double> txt_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      List<Double> img_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      if (txt_item_emb.isEmpty()
          || txt_item_emb.size() != queryEmb.size()
          || img_item_emb.isEmpty()
          || img_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        recentMap.put("embScore", 0.0);
        newResultV2.add(recentMap);
        continue;
      }

      double resScore = 0.0;
      double resImgScore = 0.0;
      double resTxtScore = 0.0;
      try {
        for (int i = 0; i < img_item_emb.size(); i++) {
          resImgScore += img_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < txt_item_emb.size(); i++) {
          resTxtScore += txt_item_emb.get(i) * queryEmb.get(i);
        }
        // Example: an image dot of 0.4 and a title dot of 0.6 give 0.34 + 0.09 = 0.43, which lands
        // in the second list.
        resScore = resImgScore * 0.85 + resTxtScore * 0.15;
        recentMap.put("embScore", resScore);
        if (resScore >= 0.5) {
          newResultV1.add(recentMap);
        } else if ((resScore < 0.5 && resScore >= 0.15) || resScore == 0.0) {
          newResultV2.add(recentMap);
        } else {
          newResultV3.add(recentMap);
        }
      } catch (Exception e) {
        recentMap.put("embScore", resScore);
        newResultV2.add(recentMap);
      }
    }
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV2.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV3.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    resultList.add(newResultV1);
    resultList.add(newResultV2);
    resultList.add(newResultV3);

    return resultList;
  }

  /**
   * Like EmbSortV3, but when meanImageEmb is non-empty the score is blended: 0.3 times the query
   * score plus 0.7 times the item image's dot product with the mean image vector. Thresholds are
   * 0.85 and 0.17.
   */
  public static ArrayList<List<Map<String, Object>>> EmbSortV4(
      List<Map<String, Object>> result, List<Float> queryEmb, List<Double> meanImageEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    List<Map<String, Object>> newResultV3 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    if (queryEmb.isEmpty() || result.isEmpty()) {
      newResultV1.addAll(result);
      resultList.add(newResultV1);
      resultList.add(newResultV2);
      resultList.add(newResultV3);
      return resultList;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);
      List<Double> txt_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      List<Double> img_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      if (txt_item_emb.isEmpty()
          || txt_item_emb.size() != queryEmb.size()
          || img_item_emb.isEmpty()
          || img_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        recentMap.put("embScore", 0.0);
        newResultV2.add(recentMap);
        continue;
      }

      double resScore = 0.0;
      double resImgScore = 0.0;
      double resTxtScore = 0.0;
      double meanImgScore = 0.0;
      try {
        for (int i = 0; i < img_item_emb.size(); i++) {
          resImgScore += img_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < txt_item_emb.size(); i++) {
          resTxtScore += txt_item_emb.get(i) * queryEmb.get(i);
        }
        resScore = resImgScore * 0.85 + resTxtScore * 0.15;
        // meanImageEmb is indexed up to the item image length. A shorter mean vector makes the
        // loop throw, which sends the item to the second list.
        if (!meanImageEmb.isEmpty()) {
          for (int i = 0; i < img_item_emb.size(); i++) {
            meanImgScore += img_item_emb.get(i) * meanImageEmb.get(i);
          }
          // Example: a query score of 0.5 and a mean-image dot of 0.9 give 0.15 + 0.63 = 0.78,
          // second list under the 0.85 bar.
          resScore = resScore * 0.3 + meanImgScore * 0.7;
        }
        recentMap.put("embScore", resScore);
        if (resScore >= 0.85) {
          newResultV1.add(recentMap);
        } else if ((resScore < 0.85 && resScore >= 0.17) || resScore == 0.0) {
          newResultV2.add(recentMap);
        } else {
          newResultV3.add(recentMap);
        }
      } catch (Exception e) {
        recentMap.put("embScore", resScore);
        newResultV2.add(recentMap);
      }
    }
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV2.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV3.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    resultList.add(newResultV1);
    resultList.add(newResultV2);
    resultList.add(newResultV3);

    return resultList;
  }

  /**
   * Filter and sort. Keeps items without a special category tag whose 0.85 image and 0.15 title
   * score is at least 0.4 or exactly 0, and keeps items lacking vectors with score 0. Items that
   * fail during scoring are dropped. An empty query vector or result returns an empty list, not
   * the input.
   */
  public static List<Map<String, Object>> EmbSortV5(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    if (queryEmb.isEmpty() || result.isEmpty()) {
      return newResultV1;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);

      // A non-blank algo_special_cate_tag other than '-.NULL.-' skips the item entirely. The cast
      // needs the field to be a string.
      String cid = (String) MapUtils.getObject(tmp, "algo_special_cate_tag", "");
      if (!StringUtils.isBlank(cid) && !cid.equals("-.NULL.-")) {
        continue;
      }

      List<Double> txt_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      List<Double> img_item_emb =
          (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<Double>());
      if (txt_item_emb.isEmpty()
          || txt_item_emb.size() != queryEmb.size()
          || img_item_emb.isEmpty()
          || img_item_emb.size() != queryEmb.size()) {
        // embedding缺失或维度不一致时记0分
        recentMap.put("embScore", 0.0);
        newResultV1.add(recentMap);
        continue;
      }

      double resScore = 0.0;
      double resImgScore = 0.0;
      double resTxtScore = 0.0;
      try {
        for (int i = 0; i < img_item_emb.size(); i++) {
          resImgScore += img_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < txt_item_emb.size(); i++) {
          resTxtScore += txt_item_emb.get(i) * queryEmb.get(i);
        }
        // Example: an image dot of 0.4 and a title dot of 0.5 give 0.34 + 0.075 = 0.415, which is
        // kept.
        resScore = resImgScore * 0.85 + resTxtScore * 0.15;
        recentMap.put("embScore", resScore);
        if (resScore >= 0.4 || resScore == 0.0) {
          newResultV1.add(recentMap);
        }
      } catch (Exception e) {
        continue;
      }
    }
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    return newResultV1;
  }

    /**
    * Static helpers that rank, filter and deduplicate search result items using embedding scores,
    * favourite and rank counts, image similarity and title length.
    */

    // v6 版本排序tag打标
    public static ArrayList<List<Map<String, Object>>> EmbSortV6(List<Map<String, Object>> result, List<Float> queryEmb, List<Double> meanImageEmb) {
        // Same blend as EmbSortV4, with thresholds 0.5 and 0.17. Scores of at least 0.5 go first;
        // scores from 0.17 to 0.5, or exactly 0, go second; lower scores go third. Failures and
        // missing vectors go second.
        List<Map<String, Object>> newResultV1 = new ArrayList<>();
        List<Map<String, Object>> newResultV2 = new ArrayList<>();
        List<Map<String, Object>> newResultV3 = new ArrayList<>();
        ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();

        if (queryEmb.isEmpty() || result.isEmpty()){
            newResultV1.addAll(result);
            resultList.add(newResultV1);
            resultList.add(newResultV2);
            resultList.add(newResultV3);
            return resultList;
        }
        for(Map<String, Object> tmp: result){
            Map<String, Object> recentMap = new HashMap<>();  // 用于复制一份tmp
            recentMap.putAll(tmp);
            List<Double> txt_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<>());
            List<Double> img_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
            if (txt_item_emb.isEmpty() || txt_item_emb.size() != queryEmb.size() || img_item_emb.isEmpty() || img_item_emb.size() != queryEmb.size()){
                recentMap.put("embScore", 0.0);
                newResultV2.add(recentMap);
                continue;
            }
            double resScore = 0.0;
            double resImgScore = 0.0;
            double resTxtScore = 0.0;
            double meanImgScore = 0.0;
            try {
                for (int i=0; i< img_item_emb.size(); i++){
                    resImgScore += img_item_emb.get(i) * queryEmb.get(i);
                }
                for (int i=0; i< txt_item_emb.size(); i++){
                    resTxtScore += txt_item_emb.get(i) * queryEmb.get(i);
                }
                resScore = 0.85 * resImgScore + 0.15 * resTxtScore;
                if (!meanImageEmb.isEmpty()){
                    for (int i=0; i< img_item_emb.size(); i++){
                        meanImgScore += img_item_emb.get(i) * meanImageEmb.get(i);
                    }
                    // Example: a query score of 0.4 and a mean-image dot of 0.6 give 0.12 + 0.42 =
                    // 0.54, first list.
                    resScore = 0.3 * resScore + 0.7 * meanImgScore;
                }
            }
            catch (Exception e) {
                // 可能存在Exception，则直接进newResultV2
                recentMap.put("embScore", resScore);
                newResultV2.add(recentMap);
                continue;
            }
            recentMap.put("embScore", resScore);
            if  (resScore >= 0.5){
                newResultV1.add(recentMap);
            } else if ((resScore < 0.5 && resScore >= 0.17) || (resScore == 0.0)) {
                newResultV2.add(recentMap);
            } else {
                newResultV3.add(recentMap);
            }
        }

        newResultV1.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());
        newResultV2.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());
        newResultV3.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());

        resultList.add(newResultV1);
        resultList.add(newResultV2);
        resultList.add(newResultV3);
        return resultList;
    }


    /**
     * Averages clip_imageFeatures over the hits that have one. The first vector sets the length
     * and later vectors add element-wise. With fewer than 5 vectors it returns an empty list,
     * which EmbSortV4 and EmbSortV6 treat as no mean.
     */
    public static List<Double> meanImageEmb(List<Map<String, Object>> result){
        // 返回图片向量 平均向量
        List<Double> resEmb= new ArrayList<>();

        int cnt = 0;
        for(Map<String, Object> tmp: result) {
            List<Double> img_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
            if (img_item_emb.isEmpty()){
                continue;
            }
            cnt++;
            for (int i=0; i< img_item_emb.size(); i++){
                if (resEmb.size() < img_item_emb.size()){
                    resEmb.add(img_item_emb.get(i));
                } else {
                    resEmb.set(i, img_item_emb.get(i)+resEmb.get(i));
                }
            }
        }
        // Example: 6 vectors whose first elements sum to 3.0 give a mean of 0.5 there; with only 4
        // vectors the result is empty.
        if (cnt >= 5){
            for (int i=0; i< resEmb.size(); i++){
                resEmb.set(i, resEmb.get(i)/cnt);
            }
            return resEmb;
        } else {
            return new ArrayList<>();
        }
    }

    // 宝贝有收藏或者在榜单标record 直接放最前 其余放后面
    public static ArrayList<List<Map<String, Object>>> rankAndFavItemTop(List<Map<String, Object>> result){
        List<Map<String, Object>> newResultV1 = new ArrayList<>();
        List<Map<String, Object>> newResultV2 = new ArrayList<>();
        ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();

        for (Map<String, Object> res : result) {
            // cFav and belongsRankCnt must be Integer values when present; missing keys count as
            // 0. Items with either above 0 go to the first list and the rest to the second, both
            // in input order.
            Integer cFav = (Integer) MapUtils.getObject(res, "cFav", 0);
            Integer rankCnt = (Integer) MapUtils.getObject(res, "belongsRankCnt", 0);
            if (cFav > 0 || rankCnt > 0) {
                newResultV1.add(res);
            } else {
                newResultV2.add(res);
            }
        }
        resultList.add(newResultV1);
        resultList.add(newResultV2);
        return resultList;

    }


    /**
     * Removes near-duplicate images within a sliding window of the 10 most recent kept items,
     * keeping the higher-priced item of each duplicate pair. Output order follows the order in
     * which items leave the window.
     */
    public static List<Map<String, Object>> sameImageDelete(List<Map<String, Object>> result){
        // 抽象 windowsList为一张表 res为一条记录
        int N = 10;
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<Map<String, Object>> windowsList = new ArrayList<>();
        for (Map<String, Object> res: result){
            List<Double> image_item_emb = (List<Double>) MapUtils.getObject(res, "clip_imageFeatures", new ArrayList<>());
            // discountPrice is parsed through its string form, so a missing value reads as 0 and a
            // non-integer string would throw.
            Long item_price = Long.parseLong(String.valueOf(MapUtils.getObject(res, "discountPrice", 0)));

            // 在表中查找是否存在与该记录图片相同的 不存在flag=0 存在且价格低于该记录则替换 flag=1 有与该记录价格相等或更高的 flag=2
            int Len = windowsList.size();
            int flag = 0;
            for (int j = 0; j < Len; j++) {
                Map<String, Object> tmp = windowsList.get(j);
                double score = 0;
                List<Double> cur_image_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
                Long cur_item_price = Long.parseLong(String.valueOf(MapUtils.getObject(tmp, "discountPrice", 0)));
                if (image_item_emb.size() == cur_image_item_emb.size()) {
                    for (int i = 0; i < cur_image_item_emb.size(); i++) {
                        score += cur_image_item_emb.get(i) * image_item_emb.get(i);
                    }
                }
                // Only a window entry with a positive price and an image dot product above 0.99
                // counts as a duplicate. Vectors of different length score 0 and never match.
                if (score == 0 || !(score > 0.99) || !(cur_item_price > 0)) {
                    continue;
                }
                flag = 1;
                // Example: with a window item priced 500, a near-identical new item priced 300 is
                // dropped and the 500 item stays; priced 700, the new item takes the old one's
                // slot.
                if (cur_item_price >= item_price) {
                    // 表中记录价格相等或更高 则该记录不保存到表中
                    flag = 2;
                } else {
                    // 表中记录价格更低 则用该记录替换
                    windowsList.set(j, res);
                }
                break;
            }
            // flag 0 means no duplicate was found, so the item joins the window. Flags 1 and 2 add
            // nothing new.
            if (flag == 0) {
                windowsList.add(res);
            }
            // 当表中超过N条记录时 则取出最旧的一条记录
            if (windowsList.size() > N){
                // The oldest entry is released to the output once the window holds 11, so later
                // items are compared only with the 10 before them.
                resultList.add(windowsList.get(0));
                windowsList = windowsList.subList(1, windowsList.size());
            }
        }

        // Whatever remains in the window is appended at the end, in window order.
        resultList.addAll(windowsList);
        return resultList;
    }

    // 标题长度过滤
    public static List<Map<String, Object>> titleLenFilter(List<Map<String, Object>> result, String query){
        // Keeps hits whose title word count is at most 1.6 times the query's, counting
        // space-separated pieces.
        List<Map<String, Object>> resultList = new ArrayList<>();

        for (Map<String, Object> res: result){
            String title = (String)MapUtils.getObject(res, "title", "");
            double titleLen = Arrays.asList(title.split(" ")).size();
            double queryLen = Arrays.asList(query.split(" ")).size();
            // Example: a 5-word query allows titles of up to 8 words. A missing title splits into
            // one empty piece and always passes for a non-empty query.
            if (titleLen <= 1.6*queryLen){
                resultList.add(res);
            }
        }
        return resultList;
    }

}
