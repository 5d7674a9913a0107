/*
 * Turns a space-separated query into a fixed-length embedding using a TensorFlow model loaded
 * through the Taichi model manager. A single eagerly created instance looks up the model once, and
 * its constructor runs warmUp, so one inference has already run before any caller can reach it.
 * predict calls preprocess to map words to vocabulary ids, feeds them to the graph, and copies the
 * output into a list of floats.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.model.TfModel;
import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.IndexData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryEmbedding {
    private static final Logger log = LoggerFactory.getLogger(QueryEmbedding.class);
    /**
     * Instance fields are initialised before the constructor body runs, so tfModel is ready when
     * warmUp is called from the constructor.
     */
    private ModelManager modelManager = TaichiComponents.getModelManager();
    private TfModel tfModel = modelManager.getTFModel("weshop_query_embedding");

    /**
     * Length of the output vector: predict copies exactly this many floats from the first fetched
     * tensor.
     */
    private static final int embedding_dim = 256;
    /**
     * Fixed token count per query: shorter queries are padded to it and longer ones are truncated
     * to it.
     */
    private static final int query_len = 20;

    private QueryEmbedding() {
        this.warmUp();
    }

    /**
     * Built during class initialisation. It is declared after log, so the logger already exists
     * when the constructor's warmUp writes to it.
     */
    private static QueryEmbedding instance = new QueryEmbedding();

    public static QueryEmbedding getInstance() {
        return instance;
    }

    /**
     * Returns a 1 x query_len id matrix. Each word becomes its word2index id, or the [UNK] id when
     * it is missing from the vocabulary. For example, three words fill positions 0 to 2 and the
     * [PAD] id fills positions 3 to 19, while a 25-word query keeps only its first 20 words.
     */
    public long[][] preprocess(String query) {
        IndexData word2index = tfModel.getTfIndexData().getIndexData("word2index");
        Integer defaultIndex = word2index.getIndexValue("[UNK]");
        Integer padIndex = word2index.getIndexValue("[PAD]");
        String[] queryWords = StringUtils.split(query, " ");
        int len = queryWords.length;
        long[][] query_input = new long[1][query_len];
        // An empty word list is only logged. The code carries on and the whole row is filled with
        // the [PAD] id.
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

    public List<Float> predict(String query) {
        long[][] query_input = preprocess(query);
        TfGraph tfGraph = tfModel.getTfGraph();
        Map<String, Object> feeds = new HashMap();
        String inputNodeName = "inputs:0";
        feeds.put(inputNodeName, query_input);
        List<String> fetchs = new ArrayList<>();
        String outputNodeName = "add_2:0";
        fetchs.add(outputNodeName);
        List<ZTensor> tensors = tfGraph.predict(feeds, fetchs);
        List<Float> query_embedding = new ArrayList<>();
        float[][] embeds;
        try {
            // Only the first fetched tensor is read. The finally block closes every returned
            // tensor even when copyTo throws.
            embeds = tensors.get(0).copyTo(new float[1][embedding_dim]);
        } finally {
            for (ZTensor zTensor : tensors) {
                zTensor.close();
            }
        }
        // Boxes the 256 values into a list, keeping their original order.
        for (int i = 0; i < embedding_dim; i++) {
            query_embedding.add(embeds[0][i]);
        }
        return query_embedding;
    }

    /**
     * Runs one prediction on a 1 x 4 array of zero ids and closes the outputs. Any exception is
     * logged and swallowed, so a failed warm-up does not abort construction of the singleton.
     */
    public void warmUp() {
        try {
            long[][] query_input = new long[1][4];
            TfGraph tfGraph = tfModel.getTfGraph();
            Map<String, Object> feeds = new HashMap<>();
            String inputNodeName = "inputs:0";
            feeds.put(inputNodeName, query_input);
            List<String> fetchs = new ArrayList<>();
            String outputNodeName = "add_2:0";
            fetchs.add(outputNodeName);
            //预测代码
            List<ZTensor> tensors = tfGraph.predict(feeds, fetchs);
            // An empty result ends the warm-up early, without the success log.
            if (CollectionUtils.isEmpty(tensors)) {
                return;
            }
            // Output tensors are closed explicitly here, as in predict.
            for (ZTensor zTensor : tensors) {
                zTensor.close();
            }
            log.info("QueryEmbedding warmUp success");
        } catch (Exception e) {
            log.error("warmUp failed", e);
        }
    }

}
