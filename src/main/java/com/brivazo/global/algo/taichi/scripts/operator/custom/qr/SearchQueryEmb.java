/*
 * Turns the query text into an embedding with the remote model "ses3_weshop_fused_clip_v2" and
 * writes it as a List<Float> under output. Duplicate tokens are removed first, keeping the order
 * of first occurrence. A blank query or an empty response yields an empty list. Exceptions from
 * the remote call or from parsing are caught, and the list is written anyway.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom.qr;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.remote.RemotePredictClient;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictParam;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictResult;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SearchQueryEmb extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(SearchQueryEmb.class);
    public String output;

    public SearchQueryEmb(String output){
        this.output = output;
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        Map<String, Object> preResultMap = (Map<String,Object>)taichiContext.getOperatorParam("preResultMap");
        String queryWords = (String) MapUtils.getObject(preResultMap,"newQueryWords","");
        List<String> newQueryList = Arrays.asList(queryWords.split(" "));
        // For example, "red red shoes" becomes "red shoes" before it is sent.
        newQueryList = newQueryList.stream().distinct().collect(Collectors.toList());
        String query = StringUtils.join(newQueryList," ");
        List<Float> query_embed = new ArrayList<>();

        // A whitespace-only query skips the remote call and writes an empty list.
        if(StringUtils.isBlank(query)){
            taichiContext.putOperatorParam(output, query_embed);
            return;
        }
        try{
            RemotePredictClient remotePredictService = TaichiComponents.getRemotePredictClient();
            Ses3PredictParam ses3PredictParam = new Ses3PredictParam();
            ses3PredictParam.setModelName("ses3_weshop_fused_clip_v2");
            JSONObject requestJson = new JSONObject();
            requestJson.put("text",query);
            requestJson.put("dtype","text");

            ses3PredictParam.setRequest(requestJson);
            Ses3PredictResult ses3PredictResult = remotePredictService.ses3Predict(ses3PredictParam, 500);

            // "text_embed" is read as a nested array and only its first row is used. A missing
            // key, or an element that is not a BigDecimal, throws and falls into the catch below.
            if (null != ses3PredictResult && null != ses3PredictResult.getResponse() && !ses3PredictResult.getResponse().isEmpty()) {
                JSONObject response_res = ses3PredictResult.getResponse();
                JSONArray text_embed = (JSONArray) response_res.get("text_embed");
                JSONArray text_embed_res = (JSONArray)text_embed.get(0);

                for (int j = 0;j < text_embed_res.size();j ++){
                    BigDecimal num = (BigDecimal)text_embed_res.get(j);
                    query_embed.add(num.floatValue());
                }

            }
            taichiContext.putOperatorParam(output, query_embed);
        } catch (Exception e) {
            // The exception is not rethrown or logged; whatever values were collected up to that
            // point are written.
            taichiContext.putOperatorParam(output, query_embed);
        }

    }
}
