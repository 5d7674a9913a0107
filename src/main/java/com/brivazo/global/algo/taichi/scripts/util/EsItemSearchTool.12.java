package com.brivazo.global.algo.taichi.scripts.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections4.MapUtils;

/**
 * Static helpers that rank, filter and deduplicate search result items using embedding scores,
 * favourite and rank counts, image similarity and title length.
 */
public class EsItemSearchTool {

    // v6 版本排序tag打标
    public static ArrayList<List<Map<String, Object>>> EmbSortV6(List<Map<String, Object>> result, List<Float> queryEmb, List<Double> meanImageEmb) {
        // Returns three buckets in order: high score, middle or unscored, low score. Callers rely
        // on all three always being present, even when empty.
        List<Map<String, Object>> newResultV1 = new ArrayList<>();
        List<Map<String, Object>> newResultV2 = new ArrayList<>();
        List<Map<String, Object>> newResultV3 = new ArrayList<>();
        ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();

        // With no query vector or no items, everything goes unchanged into the first bucket and
        // the other two stay empty.
        if (queryEmb.isEmpty() || result.isEmpty()){
            newResultV1.addAll(result);
            resultList.add(newResultV1);
            resultList.add(newResultV2);
            resultList.add(newResultV3);
            return resultList;
        }
        for(Map<String, Object> tmp: result){
            // Copying keeps the caller's maps free of the added embScore key.
            Map<String, Object> recentMap = new HashMap<>();  // 用于复制一份tmp
            recentMap.putAll(tmp);
            List<Double> txt_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<>());
            List<Double> img_item_emb = (List<Double>) MapUtils.getObject(tmp, "clip_imageFeatures", new ArrayList<>());
            // Items whose vectors are missing or differ in length from the query get score 0.0 and
            // go to the middle bucket.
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
                // Worked example: image 0.6 and text 0.4 give 0.85*0.6 + 0.15*0.4 = 0.57.
                resScore = 0.85 * resImgScore + 0.15 * resTxtScore;
                // An empty mean vector, which meanImageEmb returns for fewer than 5 images, skips
                // this blend.
                if (!meanImageEmb.isEmpty()){
                    for (int i=0; i< img_item_emb.size(); i++){
                        meanImgScore += img_item_emb.get(i) * meanImageEmb.get(i);
                    }
                    // Continuing the example with a mean score of 0.5: 0.3*0.57 + 0.7*0.5 = 0.521,
                    // which lands in the first bucket.
                    resScore = 0.3 * resScore + 0.7 * meanImgScore;
                }
            }
            catch (Exception e) {
                // 可能存在Exception，则直接进newResultV2
                recentMap.put("embScore", resScore);
                // This is reached when meanImageEmb is shorter than the item vector. The score
                // stored is whatever had been computed so far.
                newResultV2.add(recentMap);
                continue;
            }
            recentMap.put("embScore", resScore);
            // 0.5 and above goes to the first bucket. Scores in [0.17, 0.5) or exactly 0.0 go to
            // the middle bucket. Negative scores and those in (0, 0.17) go to the last bucket.
            if  (resScore >= 0.5){
                newResultV1.add(recentMap);
            } else if ((resScore < 0.5 && resScore >= 0.17) || (resScore == 0.0)) {
                newResultV2.add(recentMap);
            } else {
                newResultV3.add(recentMap);
            }
        }

        // Sorts each bucket by score, highest first. Every map here holds embScore as a Double.
        newResultV1.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());
        newResultV2.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());
        newResultV3.sort(Comparator.comparing((Map<String, Object> h) -> (Double) h.get("embScore")).reversed());

        resultList.add(newResultV1);
        resultList.add(newResultV2);
        resultList.add(newResultV3);
        return resultList;
    }


    /**
     * Averages the non-empty image vectors element by element. For example, five vectors whose
     * first elements sum to 2.5 give 0.5.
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
                // The first non-empty vector sets the result length.
                if (resEmb.size() < img_item_emb.size()){
                    resEmb.add(img_item_emb.get(i));
                } else {
                    resEmb.set(i, img_item_emb.get(i)+resEmb.get(i));
                }
            }
        }
        // Fewer than 5 image vectors yields an empty list, not an average.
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
            // Both counts must be Integer values. Missing keys count as 0. Input order is kept
            // within each bucket.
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


    public static List<Map<String, Object>> sameImageDelete(List<Map<String, Object>> result){
        // 抽象 windowsList为一张表 res为一条记录
        int N = 10;
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<Map<String, Object>> windowsList = new ArrayList<>();
        for (Map<String, Object> res: result){
            List<Double> image_item_emb = (List<Double>) MapUtils.getObject(res, "clip_imageFeatures", new ArrayList<>());
            // discountPrice must parse as a long, and a missing price becomes 0.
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
                // Two records match only if their image vectors have the same length and a dot
                // product above 0.99. A window record with a price of 0 or less never matches.
                if (score == 0 || !(score > 0.99) || !(cur_item_price > 0)) {
                    continue;
                }
                flag = 1;
                // The window record stays if its price is at least the new one's. Otherwise the
                // new record takes its slot, keeping its position.
                if (cur_item_price >= item_price) {
                    // 表中记录价格相等或更高 则该记录不保存到表中
                    flag = 2;
                } else {
                    // 表中记录价格更低 则用该记录替换
                    windowsList.set(j, res);
                }
                break;
            }
            if (flag == 0) {
                windowsList.add(res);
            }
            // 当表中超过N条记录时 则取出最旧的一条记录
            if (windowsList.size() > N){
                // The oldest record leaves the window and becomes final, so output order follows
                // window order.
                resultList.add(windowsList.get(0));
                windowsList = windowsList.subList(1, windowsList.size());
            }
        }

        resultList.addAll(windowsList);
        return resultList;
    }

    // 标题长度过滤
    public static List<Map<String, Object>> titleLenFilter(List<Map<String, Object>> result, String query){
        List<Map<String, Object>> resultList = new ArrayList<>();

        for (Map<String, Object> res: result){
            String title = (String)MapUtils.getObject(res, "title", "");
            // Words are counted by splitting on single spaces. For example, a 5-word query keeps
            // titles of up to 8 words.
            double titleLen = Arrays.asList(title.split(" ")).size();
            double queryLen = Arrays.asList(query.split(" ")).size();
            if (titleLen <= 1.6*queryLen){
                resultList.add(res);
            }
        }
        return resultList;
    }

}
