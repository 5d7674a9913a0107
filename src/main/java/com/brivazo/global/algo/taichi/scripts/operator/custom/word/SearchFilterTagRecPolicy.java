/*
 * Returns random site keyword tags. One keyword is drawn at random from each of six
 * SearchSpecialWordEnums constants, and the resulting maps (type, display and term) are shuffled.
 * The first rows of them are stored under output.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.word;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchFilterTagRecPolicy extends CommonOperatorSync {

    private final static Logger log = LoggerFactory.getLogger(SearchFilterTagRecPolicy.class);

    public String output;

    public SearchFilterTagRecPolicy(String output) {
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        TaichiParam taichiParam =taichiContext.getTaichiParam();

        int size = taichiParam.getRows();

        // 根据渠道分桶召回
        List<SearchSpecialWordEnums> siteWords = new ArrayList<>();
        siteWords.add(SearchSpecialWordEnums.OLIKEFIT);
        siteWords.add(SearchSpecialWordEnums.PATPAT);
        siteWords.add(SearchSpecialWordEnums.KALAVITA);
        siteWords.add(SearchSpecialWordEnums.MINIHUG);
        siteWords.add(SearchSpecialWordEnums.MARYAG);
        siteWords.add(SearchSpecialWordEnums.HALLOWSHACK);

        List<Map<String, Object>> results = new ArrayList<>();
        Random random = new Random();
        // Each constant's keyword array must be non-empty, since Random.nextInt throws on a bound
        // of 0.
        for (SearchSpecialWordEnums siteWordEnum : siteWords) {
            int randomNum = random.nextInt(siteWordEnum.getKeyWords().length);
            Map<String, Object> attributeMap = new HashMap<>();
            attributeMap.put("type", siteWordEnum.getSiteType());
            attributeMap.put("display", siteWordEnum.getKeyWords()[randomNum]);
            // display and term hold the same randomly chosen keyword.
            attributeMap.put("term", siteWordEnum.getKeyWords()[randomNum]);
            results.add(attributeMap);
        }

        Collections.shuffle(results);

        // At most six entries exist, so any rows value above six yields six; rows 3 gives three
        // random sites. The stored list is a subList view of results.
        List<Map<String, Object>> recData = results.subList(0, Math.min(size, results.size()));

        taichiContext.putOperatorParam(output, recData);
    }
}
