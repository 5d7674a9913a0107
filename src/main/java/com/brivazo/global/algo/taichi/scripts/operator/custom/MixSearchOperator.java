/*
 * Merges the recall lists held in the Taichi context into one ranked item list and stores it under
 * the param key given by output. execute first gathers the source ids of the recalled items, loads
 * each source's logistics areas from the source_search index through getWebsiteAreas, and passes
 * that map to layerAreaSort, which lifts items whose source serves the user's location. A
 * non-empty random list bypasses everything else and is only area-sorted. Otherwise each recall
 * list is filtered against the lists before it, assigned to a tier, and split into top and bottom
 * parts by EsItemSearchTool helpers; those parts are then interleaved into the final order.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;
import com.brivazo.global.algo.taichi.scripts.util.BizDataFormatTool;
import com.brivazo.global.algo.taichi.scripts.util.EsItemSearchTool;
import com.brivazo.global.algo.taichi.scripts.util.EsTool;

import java.util.ArrayList;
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
 * The only instance state is the output key; everything else is local to execute, so nothing
 * carries over between calls.
 */
public class MixSearchOperator extends CommonOperatorSync {
    private final static Logger log = LoggerFactory.getLogger(MixSearchOperator.class);
    /**
     * Key under which execute stores its result list in the context; set once by the constructor.
     */
    public String output;

    public MixSearchOperator(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        // Every input is an unchecked cast from a fixed param key; the tiering below uses each
        // recall list only after a CollectionUtils.isNotEmpty check, so a missing key just
        // contributes no items.
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomData");
        List<Map<String, Object>> exactMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("exactMatchData");
        List<Map<String, Object>> movieMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("movieMatchData");
        List<Map<String, Object>> cidMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("cidMatchData");
        List<Map<String, Object>> websiteProductMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("sourceProductMatchData");
        List<Map<String, Object>> othersMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("othersMatchData");
        List<Map<String, Object>> containEndMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("containEndMatchData");
        List<Map<String, Object>> sameCidFullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("sameCidFullyMatchData");
        List<Map<String, Object>> productEndMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("productEndMatchData");
        List<Map<String, Object>> fullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> nerDropMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("nerMatchData");
        List<Map<String, Object>> knnImageRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("knnImageMatchData");
        List<Map<String, Object>> knnTitleRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("knnTitleMatchData");
        // Query embedding that is handed unchanged to every EmbSort call below.
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");
        // Falls back to an empty list when QRMap lacks the key; policyWithProductSim receives it
        // for both product-end and fully-matched items.
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());

        // A set, so a source recalled by several strategies is looked up only once.
        Set<Long> websiteIds = new HashSet<>();
        // Each item is read on its own, so a bad or missing "source" value is logged and skips
        // only that item; area lookup then simply misses that source.
        try {
            // randomData and productEndMatchData are not passed here, so their sources get areas
            // only if they also appear in one of these lists.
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

        // idsQuery takes string ids; the HashSet iteration order is irrelevant to an ids lookup.
        String[] newWebsiteIds = new String[websiteIds.size()];
        int i = 0;
        for (Long websiteid : websiteIds) {
            newWebsiteIds[i] = websiteid.toString();
            i++;
        }

        // Sources missing from the index or with an empty area list are absent from this map, and
        // layerAreaSort treats them as non-local.
        Map<Long, List<Long>> websiteId2Areas = getWebsiteAreas(taichiContext, newWebsiteIds);

        TaichiParam taichiParam = taichiContext.getTaichiParam();
        List<Long> userLoc = taichiParam.getUserLoc();
        // When random recall has items, the result is just that list area-sorted; the other recall
        // lists are ignored, and the feature fields are not stripped on this path.
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = layerAreaSort(userLoc, randomRecallRes, websiteId2Areas);
            taichiContext.putOperatorParam(output, randomRecallRes);
            return;
        }
        //分数权重阶层化结果集
        List<Map<String, Object>> results = new ArrayList<>();
        // Tier zero holds only exact matches and is placed ahead of all other tiers in the final
        // list, capped at five items.
        List<Map<String, Object>> result_level_zero = new ArrayList<>();
        List<Map<String, Object>> result_level_first = new ArrayList<>();
        List<Map<String, Object>> result_level_second = new ArrayList<>();
        List<Map<String, Object>> result_level_third = new ArrayList<>();
        List<Map<String, Object>> result_level_forth = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth = new ArrayList<>();
        List<Map<String, Object>> result_level_sixth = new ArrayList<>();
        // Trade item ids already taken by an earlier block; the blocks run in a fixed order, so an
        // item recalled by both exact and fully matching stays only in tier zero.
        Set<String> newResIds = new HashSet<>();

        if (CollectionUtils.isNotEmpty(exactMatchRecallRes)) {
            exactMatchRecallRes = exactMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(exactMatchRecallRes));
            result_level_zero.addAll(exactMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(movieMatchRecallRes)) {
            movieMatchRecallRes = movieMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(movieMatchRecallRes));
            result_level_first.addAll(movieMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(cidMatchRecallRes)) {
            cidMatchRecallRes = cidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidMatchRecallRes));
            result_level_first.addAll(cidMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(websiteProductMatchRecallRes)) {
            websiteProductMatchRecallRes = websiteProductMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(websiteProductMatchRecallRes));
            result_level_first.addAll(websiteProductMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(othersMatchRecallRes)) {
            othersMatchRecallRes = othersMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(othersMatchRecallRes));
            result_level_second.addAll(othersMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(containEndMatchRecallRes)) {
            containEndMatchRecallRes = containEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(containEndMatchRecallRes));
            result_level_second.addAll(containEndMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(sameCidFullyMatchRecallRes)) {
            sameCidFullyMatchRecallRes = sameCidFullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(sameCidFullyMatchRecallRes));
            result_level_second.addAll(sameCidFullyMatchRecallRes);
        }
        if (CollectionUtils.isNotEmpty(productEndMatchRecallRes)) {
            productEndMatchRecallRes = productEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productEndMatchRecallRes));
            // policyWithProductSim splits the list in two using the query's product words: part 0
            // goes to tier three and part 1 to tier five.
            ArrayList<List<Map<String, Object>>> productEndMatchList = EsItemSearchTool.policyWithProductSim(productEndMatchRecallRes, productWordsList);
            result_level_third.addAll(productEndMatchList.get(0));
            result_level_fifth.addAll(productEndMatchList.get(1));
        }
        if (CollectionUtils.isNotEmpty(fullyMatchRecallRes)) {
            fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
            ArrayList<List<Map<String, Object>>> fullyMatchList = EsItemSearchTool.policyWithProductSim(fullyMatchRecallRes, productWordsList);
            result_level_third.addAll(fullyMatchList.get(0));
            result_level_fifth.addAll(fullyMatchList.get(1));
        }
        if (CollectionUtils.isNotEmpty(nerDropMatchRecallRes)) {
            nerDropMatchRecallRes = nerDropMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(nerDropMatchRecallRes));
            // The NER-drop split follows the same rule, but part 0 goes to tier four instead of
            // tier three.
            ArrayList<List<Map<String, Object>>> nerDropMatchList = EsItemSearchTool.policyWithProductSim(nerDropMatchRecallRes, productWordsList);
            result_level_forth.addAll(nerDropMatchList.get(0));
            result_level_fifth.addAll(nerDropMatchList.get(1));
        }
        //knn召回结果
        if (CollectionUtils.isNotEmpty(knnImageRecallRes)) {
            knnImageRecallRes = knnImageRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnImageRecallRes));
            result_level_sixth.addAll(knnImageRecallRes);
        }
        if (CollectionUtils.isNotEmpty(knnTitleRecallRes)) {
            knnTitleRecallRes = knnTitleRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(knnTitleRecallRes));
            result_level_sixth.addAll(knnTitleRecallRes);
        }

        //分数权重混合排序结果
        List<Map<String, Object>> result_last = new ArrayList<>();
        List<Map<String, Object>> result_level_second_top = new ArrayList<>();
        List<Map<String, Object>> result_level_second_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_third_top = new ArrayList<>();
        List<Map<String, Object>> result_level_third_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_forth_top = new ArrayList<>();
        List<Map<String, Object>> result_level_forth_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth_top = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_sixth_top = new ArrayList<>();
        List<Map<String, Object>> result_level_sixth_bottom = new ArrayList<>();

        // Left empty and passed as-is to every embedding sort call here.
        List<Double> meanImageEmb = new ArrayList<>();

        //商品楼层与收藏top排序
        ArrayList<List<Map<String, Object>>> rank_fav_result = EsItemSearchTool.rankAndFavItemTop(result_level_second);
        List<Map<String, Object>> result_top = rank_fav_result.get(0);
        result_level_second = rank_fav_result.get(1);

        //各层向量排序
        ArrayList<List<Map<String, Object>>> second_result = EsItemSearchTool.EmbSortV6(result_level_second, queryEmb, meanImageEmb);
        result_level_second_top.addAll(second_result.get(0));
        result_level_second_bottom.addAll(second_result.get(1));
        result_last.addAll(second_result.get(2));

        ArrayList<List<Map<String, Object>>> third_result = EsItemSearchTool.EmbSortV4(result_level_third, queryEmb, meanImageEmb);
        result_level_third_top.addAll(third_result.get(0));
        result_level_third_bottom.addAll(third_result.get(1));
        result_last.addAll(third_result.get(2));

        ArrayList<List<Map<String, Object>>> forth_result = EsItemSearchTool.EmbSortV4(result_level_forth, queryEmb, meanImageEmb);
        result_level_forth_top.addAll(forth_result.get(0));
        result_level_forth_bottom.addAll(forth_result.get(1));
        result_last.addAll(forth_result.get(2));

        ArrayList<List<Map<String, Object>>> fifth_result = EsItemSearchTool.EmbSortV4(result_level_fifth, queryEmb, meanImageEmb);
        result_level_fifth_top.addAll(fifth_result.get(0));
        result_level_fifth_bottom.addAll(fifth_result.get(1));
        result_last.addAll(fifth_result.get(2));

        ArrayList<List<Map<String, Object>>> sixth_result = EsItemSearchTool.EmbSortV4(result_level_sixth, queryEmb, meanImageEmb);
        result_level_sixth_top.addAll(sixth_result.get(0));
        result_level_sixth_bottom.addAll(sixth_result.get(1));
        result_last.addAll(sixth_result.get(2));

        //按区域排序
        result_level_zero = layerAreaSort(userLoc, result_level_zero, websiteId2Areas);
        result_level_first = layerAreaSort(userLoc, result_level_first, websiteId2Areas);
        result_top = layerAreaSort(userLoc, result_top, websiteId2Areas);
        result_level_second_top = layerAreaSort(userLoc, result_level_second_top, websiteId2Areas);

        //同款图片去重、单源打散
        result_level_zero = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_zero));
        result_level_first = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_first));
        result_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_top));
        result_level_second_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_second_top));
        result_level_second_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_second_bottom));
        result_level_third_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_third_top));
        result_level_third_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_third_bottom));
        result_level_forth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_top));
        result_level_forth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_bottom));
        result_level_fifth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_top));
        result_level_fifth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_bottom));
        result_level_sixth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_sixth_top));
        result_level_sixth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_sixth_bottom));
        result_last = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_last));

        // subList returns a view of at most five items; tier zero is capped after dedupe, so
        // removed duplicates don't count toward the five.
        result_level_zero = result_level_zero.subList(0, Math.min(result_level_zero.size(), 5));
        // Parts interleave tiers: each tier's top part comes before the previous tier's bottom
        // part, e.g. second_top, third_top, second_bottom, forth_top, third_bottom, and
        // result_last closes the list.
        results.addAll(result_level_first);
        results.addAll(result_top);
        results.addAll(result_level_second_top);
        results.addAll(result_level_third_top);
        results.addAll(result_level_second_bottom);
        results.addAll(result_level_forth_top);
        results.addAll(result_level_third_bottom);
        results.addAll(result_level_fifth_top);
        results.addAll(result_level_forth_bottom);
        results.addAll(result_level_fifth_bottom);
        results.addAll(result_level_sixth_top);
        results.addAll(result_level_sixth_bottom);
        results.addAll(result_last);

        List<Map<String, Object>> finalResults = new ArrayList<>();
        // Tier zero always leads and is not affected by the partition below.
        finalResults.addAll(result_level_zero);
        List<String> cidSpecialList = (List<String>) MapUtils.getObject(resultMap, "cidSpecialList", new ArrayList<>());
        List<String> movieList = (List<String>) MapUtils.getObject(resultMap, "movieList", new ArrayList<>());
        // The partition applies only when no special categories are present and the first movie
        // flag is the string "false". Items with a blank or "-.NULL.-" algo_special_cate_tag move
        // ahead of tagged ones, and each group keeps its order. For example, tags [A, blank, B,
        // blank] give the blank-tagged two first, then A, B.
        if (cidSpecialList.isEmpty() && movieList.get(0).equals("false")) {
            List<Map<String, Object>> finalFirstResults = new ArrayList<>();
            List<Map<String, Object>> finalLastResults = new ArrayList<>();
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
        } else {
            finalResults.addAll(results);
        }

        // Removes the feature fields from the item maps in place, so any other holder of these
        // maps also loses them.
        for (Map<String, Object> item : finalResults) {
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
        }
        taichiContext.putOperatorParam(output, finalResults);
    }

    /**
     * Fetches logisticsArea and id for the given source ids from source_search in one request, and
     * maps each source id to its areas as Longs.
     */
    private Map<Long, List<Long>> getWebsiteAreas(TaichiContext taichiContext, String[] websiteIds) {
        QueryBuilder websiteIdsQuery = QueryBuilders.idsQuery().addIds(websiteIds);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(websiteIdsQuery);
        sourceBuilder.from(0);
        // The page size equals the id count so every match fits in one page; with no ids the size
        // is 0 and no hits come back.
        sourceBuilder.size(websiteIds.length);
        sourceBuilder.fetchSource(new String[]{"logisticsArea", "id"}, null);
        SearchRequest searchRequest = new SearchRequest(new String[]{"source_search"});
        searchRequest.source(sourceBuilder);
        List<Map<String, Object>> areaResult = EsTool.search(taichiContext, searchRequest);
        Map<Long, List<Long>> website2Areas = new HashMap<>();
        for (Map<String, Object> map : areaResult) {
            // The key comes from the fetched "id" field in the source, not from the document id
            // used in the query.
            Long webId = Long.valueOf(map.get("id").toString());
            // Elements are converted through toString, so Integer or Long values from the response
            // both become Long.
            List<Integer> areas = (List<Integer>) map.get("logisticsArea");
            // Sources with an empty area list are left out of the map, so they rank like unknown
            // sources.
            if (areas.size() > 0) {
                List<Long> areasLong = new ArrayList<>();
                areas.stream().forEach(elem -> areasLong.add(Long.valueOf(elem.toString())));
                website2Areas.put(webId, areasLong);
            }
        }
        return website2Areas;
    }

    /**
     * Partitions items into local ones, whose source shares at least one area with the user, and
     * the rest, then returns local items first. A local item whose embScore is well below the best
     * non-local item's is demoted. Order within each group is kept.
     */
    private List<Map<String, Object>> layerAreaSort(List<Long> userAreas, List<Map<String, Object>> items, Map<Long, List<Long>> web2Areas) {
        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();

        for (Map<String, Object> map : items) {
            // A missing source gives -1, which matches no looked-up source, so the item counts as
            // non-local.
            long webid = MapUtils.getLong(map, "source", -1L);
            if (web2Areas.containsKey(webid)) {
                List<Long> candidateAreas = web2Areas.get(webid);
                boolean flag = false;
                // One shared area is enough; the break stops an item from being added twice.
                for (Long userArea : userAreas) {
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
        List<Map<String, Object>> topRes = new ArrayList<>();
        // The reference score is the embScore of the first non-local item, or 0.0 if all items are
        // local, in which case none is demoted.
        double score = 0.0;
        if (sortedItemsSecond.size() > 0){
            score = Double.parseDouble(MapUtils.getObject(sortedItemsSecond.get(0), "embScore", 0.0).toString());
        }

        for (Map<String, Object> tmp : sortedItemsFirst){
            double new_score = Double.parseDouble(MapUtils.getObject(tmp, "embScore", 0.0).toString());
            // Demotion needs both scores positive and a gap above 0.1. With a reference of 0.8, a
            // local item at 0.65 (gap 0.15) is appended after all non-local items, while one at
            // 0.75 (gap 0.05) stays in front.
            if ((score > 0.0 && new_score > 0.0) && (score - new_score) > 0.1){
                sortedItemsSecond.add(tmp);
            }
            else{
                topRes.add(tmp);
            }
        }
        // Demoted local items come after the non-local ones because they were appended to that
        // list in the loop.
        topRes.addAll(sortedItemsSecond);
        return topRes;
    }
}
