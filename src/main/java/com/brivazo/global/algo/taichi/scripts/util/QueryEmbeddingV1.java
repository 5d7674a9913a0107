/*
 * Embeds a space-separated query with a TensorFlow graph that takes two inputs. The first is a 1 x
 * query_len matrix of vocabulary ids from preprocessV1; the second is a query_len x emb_len float
 * matrix from preprocessV2 whose non-zero rows mark the filled word slots. The single eagerly
 * built instance loads the model once and warms it up in its constructor. predict builds both
 * inputs from the same query, runs the graph, and returns the embedding as a list of floats.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.model.TfModel;
import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.IndexData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryEmbeddingV1 {
    private static final Logger log = LoggerFactory.getLogger(QueryEmbeddingV1.class);
    private ModelManager modelManager = TaichiComponents.getModelManager();
    /**
     * Instance fields are set before the constructor body, so tfModel exists when warmUp runs.
     */
    private TfModel tfModel = modelManager.getTFModel("weshop_query_embedding");

    private static final int embedding_dim = 256;
    private static final int query_len = 20;
    /**
     * Width of each row in the matrix built by preprocessV2.
     */
    private static final int emb_len = 300;


    private QueryEmbeddingV1() {
        this.warmUp();
    }

    /**
     * Created at class initialisation, after log is declared, so the logger is ready when warmUp
     * logs a failure.
     */
    private static QueryEmbeddingV1 instance = new QueryEmbeddingV1();

    public static QueryEmbeddingV1 getInstance() {
        return instance;
    }

    /**
     * Produces the input_v1 ids. Each word maps to its id or the [UNK] id, slots after the last
     * word get the [PAD] id, and queries longer than query_len words are cut to their first 20
     * words.
     */
    public long[][] preprocessV1(String query) {
        IndexData word2index = tfModel.getTfIndexData().getIndexData("word2index");
        Integer defaultIndex = word2index.getIndexValue("[UNK]");
        Integer padIndex = word2index.getIndexValue("[PAD]");
        String[] queryWords = StringUtils.split(query, " ");
        int len = queryWords.length;
        long[][] query_input = new long[1][query_len];
        // An empty word list is only logged, and the row then holds [PAD] ids throughout.
        if (len == 0) {
            log.error("query is null");
        }
        if (len <= query_len) {
            for (int i = 0; i < len; i++) {
                long index = word2index.getIndexValue(queryWords[i], defaultIndex);
                query_input[0][i] = index;
            }
            for (int i = len; i < query_len; i++) {
                query_input[0][i] = padIndex;
            }
        } else {
            for (int i = 0; i < query_len; i++) {
                long index = word2index.getIndexValue(queryWords[i], defaultIndex);
                query_input[0][i] = index;
            }
        }
        return query_input;
    }

    public float[][] preprocessV2(String query) {
        String[] queryWords = StringUtils.split(query, " ");
        // Held as a float so that 1f / len is a fractional division.
        float len = queryWords.length;
        float[][] query_input = new float[query_len][emb_len];
        float[] ones_input = new float[emb_len];
        // Every value is one over the word count; for four words, each slot holds 0.25.
        Arrays.fill(ones_input, 1f / len);
        // rows beyond query_len are dropped, as in preprocessV1
        for (int i = 0; i < len && i < query_len; i++) {
            query_input[i] = ones_input;
        }
        return query_input;
    }

    public List<Float> predict(String query) {
        long[][] query_input_v1 = preprocessV1(query);
        // Both inputs come from the same query string, so the ids in input_v1 and the filled rows
        // in input_v2 cover the same leading words.
        float[][] query_input_v2 = preprocessV2(query);
        TfGraph tfGraph = tfModel.getTfGraph();
        Map<String, Object> feeds = new HashMap();
        String input1Node = "input_v1:0";
        String input2Node = "input_v2:0";
        feeds.put(input1Node, query_input_v1);
        feeds.put(input2Node, query_input_v2);
        List<String> fetchs = new ArrayList<>();
        String outputNodeName = "add_2:0";
        fetchs.add(outputNodeName);
        List<ZTensor> tensors = tfGraph.predict(feeds, fetchs);
        List<Float> query_embedding = new ArrayList<>();
        float[][] embeds;
        try {
            // Reads only the first output tensor, and the finally block closes all of them even
            // when copyTo throws.
            embeds = tensors.get(0).copyTo(new float[1][embedding_dim]);
        } finally {
            for (ZTensor zTensor : tensors) {
                zTensor.close();
            }
        }
        // Boxes the 256 floats into a list in index order.
        for (int i = 0; i < embedding_dim; i++) {
            query_embedding.add(embeds[0][i]);
        }
        return query_embedding;
    }

    /**
     * Feeds zero-filled inputs of the real shapes (1 x 20 ids and 20 x 300 floats) and discards
     * the result. Exceptions are logged, so construction of the singleton continues.
     */
    public void warmUp() {
        try {
            long[][] query_input_v1 = new long[1][query_len];
            float[][] query_input_v2 = new float[query_len][emb_len];
            TfGraph tfGraph = tfModel.getTfGraph();
            Map<String, Object> feeds = new HashMap<>();
            String input1Node = "input_v1:0";
            String input2Node = "input_v2:0";
            feeds.put(input1Node, query_input_v1);
            feeds.put(input2Node, query_input_v2);
            List<String> fetchs = new ArrayList<>();
            String outputNodeName = "add_2:0";
            fetchs.add(outputNodeName);
            //预测代码
            tfGraph.predict(feeds, fetchs);
        } catch (Exception e) {
            log.error("warmUp failed", e);
        }
    }

}
