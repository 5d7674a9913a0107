/*
 * Recalls items for a few randomly chosen ranked product words and stores them under outputField.
 * It first picks up to five distinct ranks from 30 to productMaxRank and reads their words from
 * new_item_word_info. If none come back, it falls back to three fixed words. It then searches
 * item_search for items whose sorted algo_update_product matches any of those words, limited to
 * one random algoRandomTag value and excluding earlier and disliked items. Hits are collapsed by
 * product.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.recall;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.operator.custom.UserDisLikeItemOperator;
import com.brivazo.global.algo.taichi.scripts.util.AcmTool;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.CacheTool;
import com.brivazo.global.algo.taichi.scripts.util.CollectionTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;
import com.brivazo.global.algo.taichi.scripts.util.EsUpsTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.InnerHitBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.collapse.CollapseBuilder;
import org.elasticsearch.search.fetch.subphase.FetchSourceContext;

/**
 * Each call draws new ranks and a new tag, so repeated requests see different products.
 */
public class HomeHotProductsPolicy extends CommonOperatorSync {
    /**
     * 该类用于计算homefeed流中，随机topN商品对应的历史item
     *
     */

    public String outputField;

    //进行商品rank的最大范围,默认200
    public int productMaxRank = 200;


    /**
     * productMaxRank is the highest rank drawn from, inclusive; below 30 no rank is drawn at all.
     */
    public HomeHotProductsPolicy(String outputField, int productMaxRank) {
        this.outputField = outputField;
        this.productMaxRank = productMaxRank;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        //被过滤掉的item
        List<String> historyRecData = CacheTool.getHistoryItemId(taichiContext);
        List<String> userDislikeItems = UserDisLikeItemOperator.getUserDisLikeItems(taichiContext);
        List<String> allFilterData = CollectionTool.combine(historyRecData, userDislikeItems);

        //从商品rank中随机拿商品召回
        List<Integer> rankIds = new ArrayList<>();
        //不要前面30个
        for (int i = 30; i <= productMaxRank; i++) {
            rankIds.add(i);
        }
        // Shuffling and then taking the first entries gives distinct random ranks. With the
        // default of 200 there are 171 candidates, of which 5 are used.
        Collections.shuffle(rankIds);

        // Caps the draw at the number of candidates, so a small productMaxRank such as 32 takes 3
        // ranks instead of overrunning subList.
        int recallSize = Math.min(5, rankIds.size());
        String[] fl = {"word", "rankNum"};
        BoolQueryBuilder query = QueryBuilders.boolQuery().
                must(QueryBuilders.termsQuery("rankNum", rankIds.subList(0, recallSize)));

        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder().query(query)
                .from(0).size(recallSize).fetchSource(fl, null);
        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> productsResult = EsTool.search(taichiContext, searchRequest);
        List<String> productList = EsUpsTool.parseUpsField(productsResult, "word");
        // Covers both the case where no rank document matched and the case where the documents
        // lacked a word field.
        if (productList.isEmpty()) {
            productList = Arrays.asList("tee", "tote bag", "mug");
        }

        //召回进行聚合，最后召回商品内容要随机
        Random random = ThreadLocalRandom.current();
        // Values run from 0 to 4999; filtering on one of them narrows the pool to a random slice
        // of items.
        String randomTag = String.valueOf(random.nextInt(5000));
        QueryBuilder matchRandomTag = QueryBuilders.matchQuery("algoRandomTag", randomTag);

        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().filter(matchRandomTag);
        //过滤掉商品(historyRec + dislike)
        finalQuery = EsItemSearchTool.allQuery(finalQuery, allFilterData);

        for (String p: productList) {
            //需要保证es中的算法打的product是排序后的
            List<String> productWordsList = Arrays.asList(p.split(" "));
            Collections.sort(productWordsList);
            String sortP =  StringUtils.join(productWordsList, " ").trim();
            QueryBuilder matchQuery = QueryBuilders.termsQuery("algo_update_product.keyword", sortP);
            finalQuery.should(matchQuery);
        }
        // Because the bool query has filter clauses, its should clauses would otherwise be
        // optional; requiring one keeps the results tied to the chosen products.
        finalQuery.minimumShouldMatch(1);

        //召回结果按算法product聚合
        String groupField = "algo_update_product.keyword";
        fl = new String[]{"tradeItemId", "source" ,"algo_update_product", "discountPrice","logisticsArea", "clip_imageFeatures"};
        // Each product group returns at most 5 inner hits, with the same fields as the top hit.
        CollapseBuilder groupBuilder = new CollapseBuilder(groupField)
                .setInnerHits(
                        (new InnerHitBuilder()).setName(groupField).setSize(5).
                                setFetchSourceContext(new FetchSourceContext(true, fl, null))
                );

        // No size is set, so the engine's default page size bounds how many product groups come
        // back.
        sourceBuilder = new SearchSourceBuilder()
                .query(finalQuery)
                .from(0)
                .fetchSource(fl, null)
                .collapse(groupBuilder);
        searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        List<Map<String, Object>> finalResult = EsTool.collapseSearchWithField(taichiContext, searchRequest, groupField);

        AcmTool.addAcmPmTag(finalResult, "105");
        BizDataFormatTool.addPriceTag(finalResult);
        taichiContext.putOperatorParam(outputField, finalResult);

    }

}
