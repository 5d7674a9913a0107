package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.QueryStringQueryBuilder;

public class EsItemSearchTool {

  public static void FollowI2IQuery(
      String brandWords,
      String productWords,
      String otherWords,
      BoolQueryBuilder subMatchAllQuery,
      BoolQueryBuilder subMatchProductQuery,
      BoolQueryBuilder subMatchQuery) {

    // Blank parts leave extra spaces inside the string; trim only clears the ends, which is enough
    // for the isNotBlank check below.
    String allWords = (brandWords + " " + productWords + " " + otherWords).trim();

    // Brand and product clauses are both must clauses, so when both are given a document has to
    // match both.
    if (StringUtils.isNotBlank(brandWords) || StringUtils.isNotBlank(productWords)) {
      if (StringUtils.isNotBlank(brandWords)) {
        BoolQueryBuilder brandQuery = QueryBuilders.boolQuery();
        brandQuery.must(QueryBuilders.matchQuery("brand.keyword_normalize", brandWords));
        subMatchAllQuery.must(brandQuery);
      }
      if (StringUtils.isNotBlank(productWords)) {
        BoolQueryBuilder productQuery = QueryBuilders.boolQuery();
        productQuery.must(QueryBuilders.matchQuery("algo_update_product", productWords));
        subMatchAllQuery.must(productQuery);
        // The same product clause goes into both builders, so the product-only query stays a
        // subset of the full query.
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
      otherQuery.should(matchTitleString);
      QueryBuilder matchCidString =
          QueryBuilders.matchQuery("cid", otherWords)
              .queryName("cidString")
              .boost(20f)
              .operator(Operator.AND);
      otherQuery.should(matchCidString);
      // Inside a bool query made only of should clauses, this forces at least one of the two to
      // match.
      otherQuery.minimumShouldMatch(1);
      subMatchAllQuery.must(otherQuery);
    }

    if (StringUtils.isNotBlank(allWords)) {
      // The query_string parser reads the words with Lucene syntax, so special characters in them
      // change the query.
      QueryStringQueryBuilder allQuery =
          QueryBuilders.queryStringQuery(allWords)
              .field("title", 1.0F)
              .field("cid", 1.0F)
              .boost(3.0F)
              .tieBreaker(0.1F);
      subMatchQuery.must(allQuery);
    }
  }

  public static List<Map<String, Object>> ScatterSource(List<Map<String, Object>> result) {
    List<Scatter.BreakUpRule> config = new ArrayList<>();
    List<Map<String, Object>> newResult = new ArrayList<>();
    config.add(new Scatter.BreakUpRule("source", 1, 3));
    Scatter scatter = TaichiComponents.getScatter();
    // Each rule is applied to the original result, not to the previous output, so only the last
    // rule's output is returned.
    for (Scatter.BreakUpRule rule : config) {
      newResult = scatter.doScatter(result, rule);
    }
    return newResult;
  }

  public static ArrayList<List<Map<String, Object>>> EmbSort(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    // On empty input the caller's own list is returned as the first element, not a copy, and the
    // second element is empty.
    if (queryEmb.isEmpty() || result.isEmpty()) {
      resultList.add(result);
      resultList.add(newResultV2);
      return resultList;
    }
    for (Map<String, Object> tmp : result) {
      // Each item is copied before embScore is added, so the caller's maps are not changed.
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
        // Title similarity weighs 0.9 and image similarity 0.1. For example, title 0.5 and image
        // 0.2 give 0.45 + 0.02 = 0.47.
        resScore = resTitleScore * 0.9 + resImageScore * 0.1;
        recentMap.put("embScore", resScore);
        // A score of exactly 0.0 is treated like a missing score and stays in the first list; only
        // nonzero scores below 0.1, negatives included, go to the second.
        if (resScore < 0.1 && resScore != 0.0) {
          newResultV2.add(recentMap);
        } else {
          newResultV1.add(recentMap);
        }
      } catch (Exception e) {
        recentMap.put("embScore", resScore);
        newResultV1.add(recentMap);
      }
    }
    // Every item in these lists holds a Double embScore, so the cast is always valid; the highest
    // score comes first.
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());
    newResultV2.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    resultList.add(newResultV1);
    resultList.add(newResultV2);

    return resultList;
  }

  public static ArrayList<List<Map<String, Object>>> EmbSortV1(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();
    // Here the order is reversed from EmbSort: on empty input the caller's list is returned as the
    // second element.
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
    // Unlike EmbSort, this writes embScore straight into the caller's maps; only the returned list
    // is new.
    List<Map<String, Object>> newResult = new ArrayList<>();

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
    // Any empty input returns the same list unchanged, with no embScore added.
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
          (List<Double>) MapUtils.getObject(tmp, "clip_titleFeatures", new ArrayList<Double>());
      if (txtEmb.isEmpty()
          || txtEmb.size() != oriTxtEmb.size()
          || imgEmb.isEmpty()
          || imgEmb.size() != oriImgEmb.size()) {
        // Items that are skipped still get a Double score, because the sort below casts every
        // embScore.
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
    // This sorts the caller's list in place before sameImageDelete runs, so that step sees the
    // items in score order.
    result.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    result = sameImageDelete(result);

    return result;
  }

  public static ArrayList<List<Map<String, Object>>> policyWithProductSim(
      List<Map<String, Object>> inputResult, List<String> productWordsList) {

    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    List<Map<String, Object>> newResultV2 = new ArrayList<>();
    ArrayList<List<Map<String, Object>>> resultList = new ArrayList<>();

    if (productWordsList.isEmpty() || inputResult.isEmpty()) {
      newResultV1.addAll(inputResult);

      // Only product names whose text embedding has a dot product of at least 0.5 with the joined
      // query words are kept; items with any other product, including blank or "-.NULL.-", go to
      // the second list.
      resultList.add(newResultV1);
      resultList.add(newResultV2);
      return resultList;
    }

    // This sorts the caller's list in place, so the same set of words always joins into the same
    // string whatever order it came in.
    Collections.sort(productWordsList);
    String productWords = StringUtils.join(productWordsList, " ").trim();
    List<Float> queryEmb = EsTool.getTxtStringEmb(productWords);
    // When no query embedding comes back, both returned lists are empty and every input item is
    // dropped, unlike the empty-input case above.
    if (queryEmb.isEmpty()) {
      resultList.add(newResultV1);
      resultList.add(newResultV2);
      return resultList;
    }

    // The list drops duplicates but keeps first-seen order, because queryEmbList is read by index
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
    List<List<Float>> queryEmbList = EsTool.getTxtListEmb(productList);

    Set<String> remainQuerySet = new HashSet<>();
    for (int i = 0; i < queryEmbList.size(); ++i) {
      List<Float> nowEmb = queryEmbList.get(i);
      float score = 0;
      // This loop runs over the product embedding's length and indexes queryEmb with it, so both
      // embeddings must have the same dimension.
      for (int j = 0; j < nowEmb.size(); ++j) {
        score = score + nowEmb.get(j) * queryEmb.get(j);
      }
      if (score < 0.5) {
        continue;
      }
      remainQuerySet.add(productList.get(i));
    }

    for (Map<String, Object> fullyRes : inputResult) {
      String product = MapUtils.getString(fullyRes, "algo_update_product", "");
      if (remainQuerySet.contains(product)) {
        newResultV1.add(fullyRes);
      } else {
        newResultV2.add(fullyRes);
      }
    }

    resultList.add(newResultV1);
    resultList.add(newResultV2);
    return resultList;
  }

  public static ArrayList<List<Map<String, Object>>> EmbSortV3(
      List<Map<String, Object>> result, List<Float> queryEmb) {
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
      try {
        for (int i = 0; i < img_item_emb.size(); i++) {
          resImgScore += img_item_emb.get(i) * queryEmb.get(i);
        }
        for (int i = 0; i < txt_item_emb.size(); i++) {
          resTxtScore += txt_item_emb.get(i) * queryEmb.get(i);
        }
        // Image similarity weighs 0.85 and title similarity 0.15. For example, image 0.6 and title
        // 0.2 give 0.51 + 0.03 = 0.54, which goes to the first list.
        resScore = resImgScore * 0.85 + resTxtScore * 0.15;
        recentMap.put("embScore", resScore);
        // Buckets: at least 0.5 goes to the first list; 0.15 up to 0.5, or exactly 0.0, goes to
        // the second; anything else goes to the third.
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
        // The loop indexes meanImageEmb by the image embedding's length, so a shorter non-empty
        // mean embedding throws and the item ends up in the middle list.
        if (!meanImageEmb.isEmpty()) {
          for (int i = 0; i < img_item_emb.size(); i++) {
            meanImgScore += img_item_emb.get(i) * meanImageEmb.get(i);
          }
          // With a mean image embedding, the query blend counts for 30% and the mean-image
          // similarity for 70%. For example, a blend of 0.6 and a mean score of 0.9 give 0.18 +
          // 0.63 = 0.81, which lands in the middle list.
          resScore = resScore * 0.3 + meanImgScore * 0.7;
        }
        recentMap.put("embScore", resScore);
        // Buckets: at least 0.85 goes to the first list; 0.17 up to 0.85, or exactly 0.0, goes to
        // the second; everything else, negatives included, goes to the third.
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

  public static List<Map<String, Object>> EmbSortV5(
      List<Map<String, Object>> result, List<Float> queryEmb) {
    List<Map<String, Object>> newResultV1 = new ArrayList<>();
    if (queryEmb.isEmpty() || result.isEmpty()) {
      // Empty input gives an empty list here, not the original items.
      return newResultV1;
    }
    for (Map<String, Object> tmp : result) {
      Map<String, Object> recentMap = new HashMap<>();
      recentMap.putAll(tmp);

      // Items with a real special category tag are left out entirely; only a blank tag or
      // "-.NULL.-" goes on to scoring.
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
        resScore = resImgScore * 0.85 + resTxtScore * 0.15;
        recentMap.put("embScore", resScore);
        // Items scoring below 0.4, other than exactly 0.0, are dropped.
        if (resScore >= 0.4 || resScore == 0.0) {
          newResultV1.add(recentMap);
        }
      } catch (Exception e) {
        // An item that fails while scoring is dropped, not kept with a zero score.
        continue;
      }
    }
    newResultV1.sort(
        Comparator.comparing((Map<String, Object> h) -> ((Double) h.get("embScore"))).reversed());

    return newResultV1;
  }
}
