/*
 * Merges recall lists from the operator context into one ranked item list and stores it under the
 * output key. If query rewriting yields no distinguishing words, the re-weight and random lists
 * are simply concatenated. If random results exist, only they are reordered by logistics area.
 * Otherwise the lists are deduplicated in a fixed order and grouped into six layers, and layers
 * two to five are split using the query embedding. Each piece has same-image items removed and is
 * scattered by source, some are also area-sorted, and all are concatenated. Area data comes from
 * one Elasticsearch ids query over the source ids collected from the lists.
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
 * A synchronous operator whose only instance state is the output key. Every input is read from,
 * and the result written to, the TaichiContext passed to execute.
 */
public class MixSearchReWeightOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(MixSearchReWeightOperator.class);
    /**
     * Context parameter name that execute writes its final list to, in each of its three exits.
     */
    public String output;

    public MixSearchReWeightOperator(String output) {
        this.output = output;
    }

    /**
     * Reads every input up front, then takes one of three exits: blank distinguishing words,
     * non-empty random recall, or the full layered merge. Each exit writes exactly one list under
     * output and returns.
     */
    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        //召回数据部分
        List<Map<String, Object>> randomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("randomData");
        List<Map<String, Object>> searchReWeightRecall = (List<Map<String, Object>>) taichiContext.getOperatorParam("reWeightData");
        List<Map<String, Object>> exactMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("exactMatchData");
        List<Map<String, Object>> movieMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("movieMatchData");
        List<Map<String, Object>> cidMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("cidMatchData");
        List<Map<String, Object>> othersMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("othersMatchData");
        List<Map<String, Object>> containEndMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("containEndMatchData");
        List<Map<String, Object>> sameCidFullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("sameCidFullyMatchData");
        List<Map<String, Object>> sameCidMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("sameCidMatchData");
        List<Map<String, Object>> productEndMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("productEndMatchData");
        List<Map<String, Object>> fullyMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("fullyMatchData");
        List<Map<String, Object>> nerDropMatchRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("nerMatchData");
        List<Map<String, Object>> productBottomRecallRes = (List<Map<String, Object>>) taichiContext.getOperatorParam("productBottomData");

        // Query embedding handed to every EmbSortV3 call below; it is not checked here.
        List<Float> queryEmb = (List<Float>) taichiContext.getOperatorParam("queryEmb");

        //查询改写结果
        Map<String, Object> resultMap = (Map<String, Object>) taichiContext.getOperatorParam("QRMap");

        // MapUtils.getObject returns the empty-list default when QRMap is null or lacks the key,
        // so both lists are non-null from here on.
        List<String> productWordsList = (List<String>) MapUtils.getObject(resultMap, "productWordsList", new ArrayList<>());
        List<String> oriDistinctWordsList = (List<String>) MapUtils.getObject(resultMap, "oriDistinctWordsList", new ArrayList<>());

        // Joined only to test for content. A list holding only whitespace entries joins to a blank
        // string and still takes the simple merge path.
        String oriDistinctWords = StringUtils.join(oriDistinctWordsList, " ");

        // Assigned only on the layered path; the two early exits write their own lists.
        List<Map<String, Object>> finalResults;
        //原始区分词为空时，直接合并重加权召回与随机召回
        if (StringUtils.isBlank(oriDistinctWords)) {
            // Re-weight results go first and are not filtered. Random results follow, minus any
            // item whose tradeItemId is among the ids recorded from the re-weight list. Either
            // list may be null or empty and is then skipped.
            List<Map<String, Object>> results = new ArrayList<>();

            Set<String> newResIds = new HashSet<>();
            if(CollectionUtils.isNotEmpty(searchReWeightRecall)) {
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(searchReWeightRecall));
                results.addAll(searchReWeightRecall);
            }
            if(CollectionUtils.isNotEmpty(randomRecallRes)) {
                randomRecallRes = randomRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
                newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(randomRecallRes));
                results.addAll(randomRecallRes);
            }
            taichiContext.putOperatorParam(output, results);
            return;
        }

        // Source ids gathered from ten of the recall lists. A set is used so that each site
        // appears once in the area query.
        Set<Long> websiteIds = new HashSet<>();
        try {
            // Each item is read on its own, so a bad "source" value is logged and skips only that
            // item. Sources that are never collected have no area entry, so layerAreaSort puts
            // their items in the back group. productEndMatchData is not read here.
            collectSources(exactMatchRecallRes, websiteIds);
            collectSources(movieMatchRecallRes, websiteIds);
            collectSources(cidMatchRecallRes, websiteIds);
            collectSources(othersMatchRecallRes, websiteIds);
            collectSources(containEndMatchRecallRes, websiteIds);
            collectSources(sameCidFullyMatchRecallRes, websiteIds);
            collectSources(sameCidMatchRecallRes, websiteIds);
            collectSources(fullyMatchRecallRes, websiteIds);
            collectSources(nerDropMatchRecallRes, websiteIds);
            collectSources(productBottomRecallRes, websiteIds);
        } catch (Exception e) {
            log.warn("get sourceID falied", e);
        }

        // Converted to strings because idsQuery takes string ids. The set's iteration order does
        // not matter, because the query only matches by id.
        String[] newWebsiteIds = new String[websiteIds.size()];
        int i = 0;
        for (Long websiteid : websiteIds) {
            newWebsiteIds[i] = websiteid.toString();
            i++;
        }

        // Sites with no document, or with an empty area list, are absent from this map, so their
        // items land in the back group.
        Map<Long, List<Long>> websiteId2Areas = getWebsiteAreas(taichiContext, newWebsiteIds);
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // User delivery locations. An item goes to the front group if its site's area list
        // contains any one of them.
        List<Long> userLoc = taichiParam.getUserLoc();

        //随机召回结果只按物流区域排序后直接输出
        List<Map<String, Object>> results;
        // Random results skip deduplication and layering. Only the area sort is applied, so their
        // original order is kept within each of the two groups.
        if (CollectionUtils.isNotEmpty(randomRecallRes)) {
            randomRecallRes = layerAreaSort(userLoc, randomRecallRes, websiteId2Areas);
            taichiContext.putOperatorParam(output, randomRecallRes);
            return;
        }

        results = new ArrayList<>();
        List<Map<String, Object>> result_level_zero = new ArrayList<>();
        List<Map<String, Object>> result_level_first = new ArrayList<>();
        List<Map<String, Object>> result_level_second = new ArrayList<>();
        List<Map<String, Object>> result_level_third = new ArrayList<>();
        List<Map<String, Object>> result_level_forth = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth = new ArrayList<>();

        // Shared across all layers. Each list drops items whose tradeItemId an earlier list
        // already recorded, so an item claimed by a higher layer never reappears lower. The fixed
        // order is exact, movie, cid, others, containEnd, sameCidFully, sameCid, productEnd,
        // fully, nerDrop, and it decides which layer keeps a shared item.
        Set<String> newResIds = new HashSet<>();
        //第0层，完全命中layer0
        if(CollectionUtils.isNotEmpty(exactMatchRecallRes)){
            // The set is still empty here, so this filter keeps every exact-match item, including
            // repeats within the list itself.
            exactMatchRecallRes = exactMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(exactMatchRecallRes));
            result_level_zero.addAll(exactMatchRecallRes);
        }
        //第一层，影视匹配召回和品类匹配召回layer1
        if(CollectionUtils.isNotEmpty(movieMatchRecallRes)){
            movieMatchRecallRes = movieMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(movieMatchRecallRes));
            result_level_first.addAll(movieMatchRecallRes);
        }
        // Shares layer one with the movie list but comes after it. An item in both lists keeps its
        // movie-list position.
        if(CollectionUtils.isNotEmpty(cidMatchRecallRes)){
            cidMatchRecallRes = cidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(cidMatchRecallRes));
            result_level_first.addAll(cidMatchRecallRes);
        }

        //第二层，其他匹配召回、包含尾词召回、同品类完全命中召回layer2
        if(CollectionUtils.isNotEmpty(othersMatchRecallRes)){
            othersMatchRecallRes = othersMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(othersMatchRecallRes));
            result_level_second.addAll(othersMatchRecallRes);
        }
        if(CollectionUtils.isNotEmpty(containEndMatchRecallRes)){
            containEndMatchRecallRes = containEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(containEndMatchRecallRes));
            result_level_second.addAll(containEndMatchRecallRes);
        }
        if(CollectionUtils.isNotEmpty(sameCidFullyMatchRecallRes)){
            sameCidFullyMatchRecallRes = sameCidFullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(sameCidFullyMatchRecallRes));
            result_level_second.addAll(sameCidFullyMatchRecallRes);
        }

        //第三层，同品类召回、品类词尾词召回result_level_third
        if(CollectionUtils.isNotEmpty(sameCidMatchRecallRes)){
            sameCidMatchRecallRes = sameCidMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(sameCidMatchRecallRes));
            result_level_third.addAll(sameCidMatchRecallRes);
        }
        if(CollectionUtils.isNotEmpty(productEndMatchRecallRes)){
            productEndMatchRecallRes = productEndMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productEndMatchRecallRes));
            result_level_third.addAll(productEndMatchRecallRes);
        }

        //第四、第五层，完全命中（按品名词相似度拆分）、NER丢词命中
        if(CollectionUtils.isNotEmpty(fullyMatchRecallRes)){
            fullyMatchRecallRes = fullyMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(fullyMatchRecallRes));
            // The deduplicated fully-match list is split by product-word similarity: index 0 goes
            // to layer four, index 1 to layer five.
            ArrayList<List<Map<String,Object>>> fullyMatchList = EsItemSearchTool.policyWithProductSim(fullyMatchRecallRes, productWordsList);
            // Nothing else is ever added to layer five, so it holds only this second similarity
            // split.
            result_level_forth.addAll(fullyMatchList.get(0));
            result_level_fifth.addAll(fullyMatchList.get(1));
        }
        if(CollectionUtils.isNotEmpty(nerDropMatchRecallRes)){
            nerDropMatchRecallRes = nerDropMatchRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(nerDropMatchRecallRes));
            // NER-drop results join layer four after the first similarity split.
            result_level_forth.addAll(nerDropMatchRecallRes);
        }

        //商品维度兜底召回，只有前面各层都没有结果时才加入第四层
        if(CollectionUtils.isNotEmpty(productBottomRecallRes) && CollectionUtils.isEmpty(newResIds)){
            // The condition requires that no earlier list recorded any id, so this filter removes
            // nothing and the whole bottom list goes into layer four.
            productBottomRecallRes = productBottomRecallRes.stream().filter(e -> !newResIds.contains(e.get("tradeItemId"))).collect(Collectors.toList());
            newResIds.addAll(BizDataFormatTool.getDuplicateTradeItemsId(productBottomRecallRes));
            result_level_forth.addAll(productBottomRecallRes);
        }

        //各层向量排序后排在最后的结果
        List<Map<String, Object>> result_last = new ArrayList<>();
        
        //拆分分层索引的结果
        List<Map<String, Object>> result_level_second_top = new ArrayList<>();
        List<Map<String, Object>> result_level_second_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_third_top = new ArrayList<>();
        List<Map<String, Object>> result_level_third_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_forth_top = new ArrayList<>();
        List<Map<String, Object>> result_level_forth_bottom = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth_top = new ArrayList<>();
        List<Map<String, Object>> result_level_fifth_bottom = new ArrayList<>();

        // Splits layer two before embedding sorting. Index 0 becomes result_top, which is emitted
        // after layer one and ahead of the rest of layer two. Index 1 replaces layer two for
        // EmbSortV3.
        ArrayList<List<Map<String, Object>>> rank_fav_result = EsItemSearchTool.rankAndFavItemTop(result_level_second);
        List<Map<String, Object>> result_top = rank_fav_result.get(0);
        result_level_second = rank_fav_result.get(1);

        // EmbSortV3 returns three lists. Indexes 0 and 1 stay in this layer as its top and bottom
        // parts. Index 2 moves to result_last, which is emitted after every layer. Layers three to
        // five below get the same split.
        ArrayList<List<Map<String, Object>>> second_result = EsItemSearchTool.EmbSortV3(result_level_second, queryEmb);
        result_level_second_top.addAll(second_result.get(0));
        result_level_second_bottom.addAll(second_result.get(1));
        result_last.addAll(second_result.get(2));

        ArrayList<List<Map<String, Object>>> third_result = EsItemSearchTool.EmbSortV3(result_level_third, queryEmb);
        result_level_third_top.addAll(third_result.get(0));
        result_level_third_bottom.addAll(third_result.get(1));

        result_last.addAll(third_result.get(2));

        ArrayList<List<Map<String, Object>>> forth_result = EsItemSearchTool.EmbSortV3(result_level_forth, queryEmb);
        // 将四级layer分离并拼接在结果中
        result_level_forth_top.addAll(forth_result.get(0));
        result_level_forth_bottom.addAll(forth_result.get(1));

        result_last.addAll(forth_result.get(2));

        ArrayList<List<Map<String, Object>>> fifth_result = EsItemSearchTool.EmbSortV3(result_level_fifth, queryEmb);
        result_level_fifth_top.addAll(fifth_result.get(0));
        result_level_fifth_bottom.addAll(fifth_result.get(1));

        result_last.addAll(fifth_result.get(2));

        // 对top和第二层结果去除同图商品
        result_top = EsItemSearchTool.sameImageDelete(result_top);
        result_level_second_top = EsItemSearchTool.sameImageDelete(result_level_second_top);
        result_level_second_bottom = EsItemSearchTool.sameImageDelete(result_level_second_bottom);

        // 物流排序：满足用户收货区域的商品排在前面
        result_level_zero = layerAreaSort(userLoc, result_level_zero, websiteId2Areas);
        result_level_first = layerAreaSort(userLoc, result_level_first, websiteId2Areas);
        result_top = layerAreaSort(userLoc, result_top, websiteId2Areas);
        result_level_second_top = layerAreaSort(userLoc, result_level_second_top, websiteId2Areas);
        result_level_second_bottom = layerAreaSort(userLoc, result_level_second_bottom, websiteId2Areas);

        // 按来源网站打散
        result_level_zero = EsItemSearchTool.ScatterSource(result_level_zero);
        result_level_first = EsItemSearchTool.ScatterSource(result_level_first);
        result_top = EsItemSearchTool.ScatterSource(result_top);
        result_level_second_top = EsItemSearchTool.ScatterSource(result_level_second_top);
        result_level_second_bottom = EsItemSearchTool.ScatterSource(result_level_second_bottom);
        // Layers three to five and result_last get same-image removal here, just before
        // scattering. Result_top and layer two had it before the area sort.
        result_level_third_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_third_top));
        result_level_third_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_third_bottom));
        result_level_forth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_top));
        result_level_forth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_forth_bottom));
        result_level_fifth_top = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_top));
        result_level_fifth_bottom = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_level_fifth_bottom));
        result_last = EsItemSearchTool.ScatterSource(EsItemSearchTool.sameImageDelete(result_last));

        // 第0层最多保留5个商品
        result_level_zero = result_level_zero.subList(0, Math.min(result_level_zero.size(),5));
        // Output order is layer zero, layer one, result_top, then layers two to five (each top
        // then bottom), then result_last.
        results.addAll(result_level_zero);
        results.addAll(result_level_first);
        results.addAll(result_top);
        results.addAll(result_level_second_top);
        results.addAll(result_level_second_bottom);

        results.addAll(result_level_third_top);
        results.addAll(result_level_third_bottom);
        results.addAll(result_level_forth_top);
        results.addAll(result_level_forth_bottom);
        results.addAll(result_level_fifth_top);
        results.addAll(result_level_fifth_bottom);

        results.addAll(result_last);
        finalResults = new ArrayList<>();
        List<String> cidSpecialList = (List<String>) MapUtils.getObject(resultMap, "cidSpecialList", new ArrayList<>());
        List<String> movieList = (List<String>) MapUtils.getObject(resultMap, "movieList", new ArrayList<>());
        // Applies only when there are no special categories and the movie list's first entry is
        // the string "false". A missing movieList was already replaced by an empty list, which
        // skips this branch.
        if (cidSpecialList.isEmpty() && !movieList.isEmpty() && "false".equals(movieList.get(0))) {
            List<Map<String, Object>> finalFirstResults = new ArrayList<>();
            List<Map<String, Object>> finalLastResults = new ArrayList<>();
            // Stable partition: items with a non-blank algo_special_cate_tag other than "-.NULL.-"
            // move after all others, and both groups keep their relative order. Tags [blank, "a",
            // "-.NULL.-"] give the order first, third, second.
            for (Map<String, Object> res : results) {
                String cid = (String) MapUtils.getObject(res, "algo_special_cate_tag", "");
                if (!StringUtils.isBlank(cid) && !cid.equals("-.NULL.-"))
                    finalLastResults.add(res);
                else
                    finalFirstResults.add(res);
            }
            finalResults.addAll(finalFirstResults);
            finalResults.addAll(finalLastResults);
        } else {
            finalResults.addAll(results);
        }
        // Removes the two clip feature fields from each output item, after all ranking steps have
        // run.
        for(Map<String, Object> item: finalResults){
            item.remove("clip_imageFeatures");
            item.remove("clip_titleFeatures");
        }

        taichiContext.putOperatorParam(output, finalResults);
    }

    /**
     * Fetches logistics areas for the given source ids from the source_search index in one
     * request. The size is set to the id count so that every matched site fits in the single page.
     * Returns a map from id to area list.
     */
    private Map<Long, List<Long>> getWebsiteAreas(TaichiContext taichiContext, String[] websiteIds) {
        QueryBuilder websiteIdsQuery = QueryBuilders.idsQuery().addIds(websiteIds);
        //按网站id查询物流区域
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(websiteIdsQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(websiteIds.length);
        // Only the id and logisticsArea fields are needed to build the map.
        sourceBuilder.fetchSource(new String[]{"logisticsArea", "id"}, null);

        //获取结果
        SearchRequest searchRequest = new SearchRequest(new String[]{"source_search"});
        searchRequest.source(sourceBuilder);
        List<Map<String, Object>> areaResult = EsTool.search(taichiContext, searchRequest);

        Map<Long, List<Long>> website2Areas = new HashMap<>();
        for (Map<String, Object> map : areaResult) {
            Long webId = Long.valueOf(map.get("id").toString());
            // Each area value goes through toString, so numeric and string entries both become
            // Long.
            List<Long> areas = ((List<Object>) map.get("logisticsArea")).stream().map(elem -> Long.valueOf(elem.toString())).collect(Collectors.toList());
            if (areas.size() > 0) {
                website2Areas.put(webId, areas);
            }
        }
        return website2Areas;
    }

    /**
     * Iterates the list without a null check, so a null list throws to the caller. Per-item
     * failures, such as a missing source or one that is not parseable as a Long, are caught here.
     */
    static void collectSources(List<Map<String, Object>> items, Set<Long> websiteIds) {
        for (Map<String, Object> elem : items) {
            try {
                websiteIds.add(Long.valueOf(elem.get("source").toString()));
            } catch (Exception e) {
                log.warn("get sourceID falied", e);
            }
        }
    }

    /**
     * 分两层排序，满足物流的网站分到前层，不满足的网站分到后层
     *
     * @param userAreas 用户的收货地址
     * @param items     需要排序的items
     * @param web2Areas 网站和物流的关系映射
     * @return 排完序之后的items
     */
    private List<Map<String, Object>> layerAreaSort(List<Long> userAreas, List<Map<String, Object>> items,
                                                    Map<Long, List<Long>> web2Areas) {
        // The groups are concatenated front then back, each in input order. With userAreas [10,
        // 20], a site with areas [20, 30] goes front, a site with [40] goes back, and an item
        // whose site has no map entry goes back. An empty userAreas sends every item back and
        // leaves the order unchanged.
        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();
        for (Map<String, Object> map : items) {
            // A missing source defaults to -1, which matches no entry unless -1 was itself
            // returned as a site id.
            long webid = MapUtils.getLong(map, "source", -1L);
            if (web2Areas.containsKey(webid)) {
                List<Long> candidateAreas = web2Areas.get(webid);
                boolean flag = false;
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
        sortedItemsFirst.addAll(sortedItemsSecond);
        return sortedItemsFirst;
    }
}
