/*
 * Merges several recall result lists from the Taichi context into one ranked item list and writes
 * it back under the key held in output. execute first gathers the source website ids of the
 * recalled items and looks up each website's logistics areas in Elasticsearch through
 * getWebsiteAreas. layerAreaSort then uses that map to move items that ship to one of the user's
 * areas ahead of the rest. A non-empty random recall list is only area-sorted and published.
 * Otherwise the lists are deduplicated by trade item id in a fixed order, grouped into tiers,
 * split and re-ranked by EsItemSearchTool helpers, and concatenated behind an exact-match tier
 * capped at five items.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs as a synchronous operator whose only state of its own is the output key; every input and
 * the result travel through the TaichiContext passed to execute.
 */
public class MixSearchPreOperator extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(MixSearchPreOperator.class);
    /**
     * Context key under which execute stores its final list; it is public and not final, so it can
     * be reassigned after construction.
     */
    public String               output;

    public MixSearchPreOperator(String output) {
        this.output = output;
    }

    /**
     * Both paths, random and tiered, end by putting exactly one list under output; nothing is
     * returned.
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // Each recall list is read by its own context key and may be null or empty; the tiering
        // below guards every list with CollectionUtils.isNotEmpty, which treats null as empty.
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomData");

        List<Map<String, Object>> exactMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("exactMatchData");
        List<Map<String, Object>> movieMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("movieMatchData");

        List<Map<String, Object>> cidMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("cidMatchData");
        List<Map<String, Object>> websiteProductMatchRecallRes = (List<Map<String, Object>>) taichiContext
            .getOperatorParam("sourceProductMatchData");
        List<Map<String, Object>> othersMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("othersMatchData");
        List<Map<String, Object>> containEndMatchRecallRes = (List<Map<String, Object>>) taichiContext
            .getOperatorParam("containEndMatchData");

        List<Map<String, Object>> sameCidFullyMatchRecallRes = (List<Map<String, Object>>) taichiContext
            .getOperatorParam("sameCidFullyMatchData");
        List<Map<String, Object>> productEndMatchRecallRes = (List<Map<String, Object>>) taichiContext
            .getOperatorParam("productEndMatchData");
        List<Map<String, Object>> fullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> nerDropMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("nerMatchData");

        List<Map<String, Object>> knnImageRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("knnImageMatchData");
        List<Map<String, Object>> knnTitleRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("knnTitleMatchData");

        // The query embedding is passed unchanged to every EmbSortV4 call.
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");

        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // MapUtils.getObject falls back to an empty list when QRMap is null or has no
        // productWordsList, so policyWithProductSim always receives a list.
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());

        // 获取搜索到的去重web id列表，然后用以获取web的物流信息
        Set<Long> websiteIds = new HashSet<Long>();
        // Each entry is read on its own, so one with a missing or non-numeric "source" is logged
        // and skipped; a null list stops collection at that point, ids gathered before it are
        // kept and the later lists are skipped, so their items fall to the second group in
        // layerAreaSort.
        try {
            MixSearchReWeightOperator.collectSources(exactMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(movieMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(cidMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(websiteProductMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(othersMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(containEndMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(sameCidFullyMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(fullyMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(nerDropMatchRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(knnImageRecallRes, websiteIds);
            MixSearchReWeightOperator.collectSources(knnTitleRecallRes, websiteIds);
        } catch (Exception e) {
            log.warn("get sourceID falied", e);
        }

        // The ids query takes string ids, so the Long set is copied into a String array of the
        // same size; the HashSet order does not matter because the lookup returns a map keyed by
        // id.
        String[] newWebsiteIds = new String[websiteIds.size()];
        int i = 0;
        for (Long websiteid: websiteIds) {
            newWebsiteIds[i] = websiteid.toString();
            ++i;
        }

        // Websites that are not found or whose logisticsArea is empty are absent from this map,
        // and layerAreaSort treats absence the same as an area mismatch.
        Map<Long, List<Long>> websiteId2Areas = getWebsiteAreas(taichiContext, newWebsiteIds);


        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // Areas of the requesting user; in layerAreaSort an item ranks first if its website's area
        // list contains any one of them.
        List<Long> userLoc = taichiParam.getUserLoc();


        // Random recall bypasses dedup, tiering and truncation: it is only area-sorted and
        // published. Its own items are never passed to collectSources, so a random item's website
        // is in websiteId2Areas only when the same source also appears in another list; otherwise
        // the item lands in the second group.
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = layerAreaSort(userLoc, randomRecallRes, websiteId2Areas);
            taichiContext.putOperatorParam(output, randomRecallRes);
            return;
        }

        // Tier buckets filled by the match type that produced each item; their numbering is not
        // the final output order, which is set by the concatenation further down.
        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_zero = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_first= new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_second = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_third = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_forth = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_fifth = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_sixth = new ArrayList<Map<String, Object>>();

        // Running set of trade item ids already claimed. Each block drops items whose tradeItemId
        // is in the set, then adds the ids getDuplicateTradeItemsId returns for what it kept. A
        // shared item therefore stays with the first list that holds it, in this order: exact,
        // movie, cid, source product, others, contain end, same cid fully, product end, fully,
        // ner, knn image, knn title. Reordering these blocks changes which tier owns a shared
        // item.
        Set<String> newResIds = new HashSet<String>();
        if (CollectionUtils.isNotEmpty(exactMatchRecallRes)) {
            exactMatchRecallRes = exactMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(exactMatchRecallRes));
            result_level_zero.addAll(exactMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(movieMatchRecallRes)) {
            movieMatchRecallRes = movieMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(movieMatchRecallRes));
            result_level_first.addAll(movieMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(cidMatchRecallRes)) {
            cidMatchRecallRes = cidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidMatchRecallRes));
            result_level_first.addAll(cidMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(websiteProductMatchRecallRes)) {
            websiteProductMatchRecallRes = websiteProductMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(websiteProductMatchRecallRes));
            result_level_first.addAll(websiteProductMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(othersMatchRecallRes)) {
            othersMatchRecallRes = othersMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(othersMatchRecallRes));
            result_level_second.addAll(othersMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(containEndMatchRecallRes)) {
            containEndMatchRecallRes = containEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(containEndMatchRecallRes));
            result_level_second.addAll(containEndMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(sameCidFullyMatchRecallRes)) {
            sameCidFullyMatchRecallRes = sameCidFullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(sameCidFullyMatchRecallRes));
            result_level_second.addAll(sameCidFullyMatchRecallRes);
        }

        // Product-end, fully and ner matches are each split in two by policyWithProductSim against
        // productWordsList. Index 0 goes to a better tier: the third, or the forth for ner. Index
        // 1 goes to the shared fifth tier.
        if (CollectionUtils.isNotEmpty(productEndMatchRecallRes)) {
            productEndMatchRecallRes = productEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productEndMatchRecallRes));
            ArrayList<List<Map<String, Object>>> productEndMatchList = EsItemSearchTool.policyWithProductSim(productEndMatchRecallRes, productWordsList);
            result_level_third.addAll(productEndMatchList.get(0));
            result_level_fifth.addAll(productEndMatchList.get(1));
        }
        if (CollectionUtils.isNotEmpty(fullyMatchRecallRes)) {
            fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
            ArrayList<List<Map<String, Object>>> fullyMatchList = EsItemSearchTool.policyWithProductSim(fullyMatchRecallRes, productWordsList);
            result_level_third.addAll(fullyMatchList.get(0));
            result_level_fifth.addAll(fullyMatchList.get(1));
        }
        if (CollectionUtils.isNotEmpty(nerDropMatchRecallRes)) {
            nerDropMatchRecallRes = nerDropMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(nerDropMatchRecallRes));
            ArrayList<List<Map<String, Object>>> nerDropMatchList = EsItemSearchTool.policyWithProductSim(nerDropMatchRecallRes, productWordsList);
            result_level_forth.addAll(nerDropMatchList.get(0));
            result_level_fifth.addAll(nerDropMatchList.get(1));
        }
        // Both KNN lists share the sixth tier, with image results placed ahead of title results.
        if (CollectionUtils.isNotEmpty(knnImageRecallRes)) {
            knnImageRecallRes = knnImageRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnImageRecallRes));
            result_level_sixth.addAll(knnImageRecallRes);
        }
        if (CollectionUtils.isNotEmpty(knnTitleRecallRes)) {
            knnTitleRecallRes = knnTitleRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId")))
                    .collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnTitleRecallRes));
            result_level_sixth.addAll(knnTitleRecallRes);
        }

        // EmbSortV4 returns three lists per tier: index 0 becomes that tier's top, index 1 its
        // bottom, and index 2 from every tier is pooled into result_last, which closes the output.
        List<Map<String, Object>> result_last = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_second_top = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_second_bottom = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_third_top = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_third_bottom = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_forth_top = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_forth_bottom = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_fifth_top = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_fifth_bottom= new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_sixth_top = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> result_level_sixth_bottom= new ArrayList<Map<String, Object>>();

        // The mean image embedding comes from the first ten second-tier items, taken before
        // rankAndFavItemTop splits that tier. With 12 items, items 0 to 9 go to meanImageEmb. With
        // 9 items it stays an empty list, and that empty list is still passed to every EmbSortV4
        // call.
        List<Double> meanImageEmb = new ArrayList<Double>();
        if (result_level_second.size() >= 10) {
            meanImageEmb = EsItemSearchTool.meanImageEmb(result_level_second.subList(0, 10));
        }

        // rankAndFavItemTop pulls a leading group out of the second tier into result_top (index
        // 0); only the remainder (index 1) is embedding-sorted below.
        ArrayList<List<Map<String, Object>>> rank_fav_result = EsItemSearchTool.rankAndFavItemTop(result_level_second);
        List<Map<String, Object>> result_top = rank_fav_result.get(0);
        result_level_second = rank_fav_result.get(1);

        // All five EmbSortV4 calls share queryEmb and the meanImageEmb computed from the second
        // tier, so the third to sixth tiers are scored against the same reference.
        ArrayList<List<Map<String, Object>>> second_result = EsItemSearchTool.EmbSortV4(result_level_second,
                queryEmb, meanImageEmb);
        result_level_second_top.addAll(second_result.get(0));
        result_level_second_bottom.addAll(second_result.get(1));
        result_last.addAll(second_result.get(2));
        ArrayList<List<Map<String, Object>>> third_result = EsItemSearchTool.EmbSortV4(result_level_third,
                queryEmb, meanImageEmb);
        result_level_third_top.addAll(third_result.get(0));
        result_level_third_bottom.addAll(third_result.get(1));
        result_last.addAll(third_result.get(2));
        ArrayList<List<Map<String, Object>>> forth_result = EsItemSearchTool.EmbSortV4(result_level_forth,
                queryEmb, meanImageEmb);
        result_level_forth_top.addAll(forth_result.get(0));
        result_level_forth_bottom.addAll(forth_result.get(1));
        result_last.addAll(forth_result.get(2));
        ArrayList<List<Map<String, Object>>> fifth_result = EsItemSearchTool.EmbSortV4(result_level_fifth,
                queryEmb, meanImageEmb);
        result_level_fifth_top.addAll(fifth_result.get(0));
        result_level_fifth_bottom.addAll(fifth_result.get(1));
        result_last.addAll(fifth_result.get(2));
        ArrayList<List<Map<String, Object>>> sixth_result = EsItemSearchTool.EmbSortV4(result_level_sixth,
                queryEmb, meanImageEmb);
        result_level_sixth_top.addAll(sixth_result.get(0));
        result_level_sixth_bottom.addAll(sixth_result.get(1));
        result_last.addAll(sixth_result.get(2));

        // The second and third bottoms are merged and reordered together by embScore, and reversed
        // makes it highest first, so a strong third-tier item can outrank a weak second-tier one.
        // The forth to sixth bottoms stay per tier.
        List<Map<String, Object>> resultBottom = new ArrayList<Map<String, Object>>();
        resultBottom.addAll(result_level_second_bottom);
        resultBottom.addAll(result_level_third_bottom);
        resultBottom.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());

        // Area sorting is applied only to these four lists, and before same-image removal and
        // source scattering; the other tiers keep the order EmbSortV4 gave them.
        result_level_zero = layerAreaSort(userLoc, result_level_zero, websiteId2Areas);
        result_level_first = layerAreaSort(userLoc, result_level_first, websiteId2Areas);
        result_top = layerAreaSort(userLoc, result_top, websiteId2Areas);
        result_level_second_top = layerAreaSort(userLoc, result_level_second_top, websiteId2Areas);

        // Every list that reaches the output goes through sameImageDelete and then ScatterSource;
        // the second and third bottoms are covered through resultBottom.
        result_level_zero = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_zero));
        result_level_first = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_first));
        result_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_top));
        result_level_second_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_second_top));
        result_level_third_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_third_top));
        result_level_forth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_top));
        result_level_forth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_bottom));
        result_level_fifth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_top));
        result_level_fifth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_bottom));
        result_level_sixth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_sixth_top));
        result_level_sixth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_sixth_bottom));
        resultBottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(resultBottom));
        result_last = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_last));

        // The exact-match tier is capped after area sorting and scattering: 8 items leave the
        // first 5, and fewer than 5 are kept whole. subList is a view, which the later addAll
        // copies from.
        result_level_zero = result_level_zero.subList(0, Math.min(result_level_zero.size(), 5));
        // Order of the rest: first tier, rank/fav top, second top, third top, merged bottoms,
        // forth top and bottom, then the fifth and sixth tops before their bottoms, and
        // result_last at the end.
        results.addAll(result_level_first);
        results.addAll(result_top);
        results.addAll(result_level_second_top);
        results.addAll(result_level_third_top);
        results.addAll(resultBottom);
        results.addAll(result_level_forth_top);
        results.addAll(result_level_forth_bottom);
        results.addAll(result_level_fifth_top);
        results.addAll(result_level_sixth_top);
        results.addAll(result_level_fifth_bottom);
        results.addAll(result_level_sixth_bottom);
        results.addAll(result_last);

        // Exact matches always lead the final list and are kept out of the category split below.
        List<Map<String, Object>> finalResults = new ArrayList<>();
        finalResults.addAll(result_level_zero);
        List<String> cidSpecialList = (List<String>) MapUtils.getObject(resultMap, "cidSpecialList", new ArrayList<>());
        List<String> movieList = (List<String>) MapUtils.getObject(resultMap, "movieList", new ArrayList<>());
        // The category split runs only when cidSpecialList is empty and the first movieList entry
        // is "false". A non-empty cidSpecialList skips the split before movieList is read, and
        // results are then appended unchanged.
        if (!(cidSpecialList.isEmpty() && movieList.get(0).equals("false"))) {
            finalResults.addAll(results);
        } else {
            List<Map<String, Object>> finalFirstResults = new ArrayList<>();
            List<Map<String, Object>> finalLastResults = new ArrayList<>();
            // Stable two-way partition: items whose special category tag is blank, missing or the
            // "-.NULL.-" marker keep their relative order and come before all tagged items. For
            // example, [A tagged, B blank, C tagged] becomes [B, A, C].
            for (Map<String, Object> res : results) {
                String cid = (String) MapUtils.getObject(res, "algo_special_cate_tag", "");
                if (StringUtils.isBlank(cid) || cid.equals("-.NULL.-")) {
                    finalFirstResults.add(res);
                } else {
                    finalLastResults.add(res);
                }
            }
            finalResults.addAll(finalFirstResults);
            finalResults.addAll(finalLastResults);
        }

        // Both clip feature keys are removed from each output map in place, so operators reading
        // output do not find them.
        for (Map<String, Object> item: finalResults) {
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
        }

        taichiContext.putOperatorParam(output, finalResults);
    }

    /**
     * Fetches logistics areas for the given website ids with a single ids query on the
     * source_search index through EsTool.search. It returns a map from website id to area ids as
     * Longs.
     */
    private Map<Long, List<Long>> getWebsiteAreas(TaichiContext taichiContext, String[] websiteIds) {
        QueryBuilder websiteIdsQuery = QueryBuilders.idsQuery().addIds(websiteIds);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(websiteIdsQuery);
        sourceBuilder.from(0);
        // The page size equals the number of ids, so every matching document fits in one page
        // starting at offset 0.
        sourceBuilder.size(websiteIds.length);
        // Only logisticsArea and id are requested in the source, which is all the loop below
        // reads.
        sourceBuilder.fetchSource(new String[] { "logisticsArea", "id" }, null);
        SearchRequest searchRequest = new SearchRequest(new String[] { "source_search" });
        searchRequest.source(sourceBuilder);

        List<Map<String, Object>> areaResult = EsTool.search(taichiContext, searchRequest);

        Map<Long, List<Long>> website2Areas = new HashMap<>();
        for (Map<String, Object> map: areaResult) {
            // The id is parsed from its string form, so a numeric or a string value both yield the
            // same Long.
            Long webId = Long.valueOf(map.get("id").toString());
            // Areas are widened to Long so that contains against the Long user areas in
            // layerAreaSort can match, since an Integer never equals a Long of the same value.
            List<Integer> areas = (List<Integer>)map.get("logisticsArea");
            // Websites with an empty area list are left out of the map.
            if (areas.size() > 0) {
                List<Long> areasLong = new ArrayList<>();
                areas.stream().forEach(elem -> {
                    areasLong.add(Long.valueOf(elem.toString()));
                });
                website2Areas.put(webId, areasLong);
            }
        }

        return website2Areas;
    }

    /**
     * Returns a new list in which items whose source website ships to any of the user's areas come
     * first and all others follow.
     */
    private List<Map<String, Object>> layerAreaSort(List<Long> userAreas,
            List<Map<String, Object>> items, Map<Long, List<Long>> web2Areas) {
        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();
        for (Map<String, Object> map: items) {
            // MapUtils.getLong yields -1 when source is absent or not convertible, and such an
            // item goes to the second group unless -1 is a key of web2Areas.
            long webid = MapUtils.getLong(map, "source", -1L);
            if (web2Areas.containsKey(webid)) {
                List<Long> candidateAreas = web2Areas.get(webid);
                boolean flag = false;
                // One shared area is enough; break stops the scan so the item is added to the
                // first group only once.
                for (Long userArea: userAreas) {
                    if (candidateAreas.contains(userArea)) {
                        sortedItemsFirst.add(map);
                        flag = true;
                        break;
                    }
                }

                if (!flag) {
                    sortedItemsSecond.add(map);
                }

            } else {
                sortedItemsSecond.add(map);
            }
        }

        // Appending the second group keeps the original order within each group, so this is a
        // stable partition, and the input list itself is not changed. Example with userAreas [3,
        // 7]: items B (source 12, not in the map), A (source 11, areas [7, 9]) and C (source 13,
        // areas [1]) come out as A, B, C. Empty userAreas put every item in the second group,
        // leaving the order as it was.
        sortedItemsFirst.addAll(sortedItemsSecond);
        return sortedItemsFirst;
    }
}
