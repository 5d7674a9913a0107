// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.remote;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictParam;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictResult;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;

/**
 * Remote models. The only one served is the text encoder ses3_weshop_fused_clip_v2: request
 * {"text": a string or a list of strings, "dtype":"text"}, answer {"text_embed":[[...], ...]}, one
 * row per text. Its embedding is a hashed bag of words of unit length (DIMENSION floats), so texts
 * that share words are close; the sample items' clip features are made with the same function.
 */
public class RemotePredictClient {
    public static final int DIMENSION = 16;
    private static final String TEXT_MODEL = "ses3_weshop_fused_clip_v2";

    public Ses3PredictResult ses3Predict(Ses3PredictParam param, int timeoutMs) {
        if (!TEXT_MODEL.equals(param.getModelName())) {
            throw new IllegalArgumentException("unknown model " + param.getModelName());
        }
        Object text = param.getRequest().get("text");
        JSONArray rows = new JSONArray();
        if (text instanceof List) {
            for (Object one : (List<?>) text) {
                rows.add(embed(String.valueOf(one)));
            }
        } else {
            rows.add(embed(String.valueOf(text)));
        }
        JSONObject response = new JSONObject();
        response.put("text_embed", rows);
        return new Ses3PredictResult(response);
    }

    /**
     * Each lower-cased word adds 1 to the dimension its hash picks; the vector is then scaled to
     * unit length (all zeros for a text without words).
     */
    public static float[] textEmbedding(String text) {
        float[] vector = new float[DIMENSION];
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                vector[Math.floorMod(word.hashCode(), DIMENSION)] += 1f;
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        for (int i = 0; norm > 0 && i < DIMENSION; i++) {
            vector[i] = (float) (vector[i] / Math.sqrt(norm));
        }
        return vector;
    }

    private static JSONArray embed(String text) {
        JSONArray row = new JSONArray();
        for (float v : textEmbedding(text)) {
            row.add(new BigDecimal(Float.toString(v)));
        }
        return row;
    }
}
