/*
 * Runs a TensorFlow named-entity tagger over a space-separated query and publishes the entities it
 * finds into the operator context. The constructor stores the query, a switch saying whether the
 * query is read from the request instead, and the output key, then runs one dummy prediction.
 * execute turns each word into an id through the model's word2index table and runs the graph. It
 * maps the predicted ids back to BIO labels through index2bioattr and passes labels and words to
 * decodeResults, which groups the tagged spans by entity type.
 */
package com.brivazo.global.algo.taichi.scripts.operator.custom;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.model.TfModel;
import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.IndexData;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NerOperator extends CommonOperatorSync {
    private static final Logger log = LoggerFactory.getLogger(NerOperator.class);
    public String query;
    /**
     * Fetched once per instance when the field is initialised, before the constructor body runs
     * warmUp, so warmUp can already use it.
     */
    public ModelManager modelManager = TaichiComponents.getModelManager();
    public boolean flag;
    public String output;

    public NerOperator(String query, boolean flag, String output) {
        this.query = query;
        this.flag = flag;
        this.output = output;
        // Runs a throwaway prediction at construction; if it fails, the error is only logged and
        // the operator is still created.
        warmUp();
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {
        try {
            //1. 加载字典
            TfModel tfModel = modelManager.getTFModel("weshop_ner");
            IndexData word2index = tfModel.getTfIndexData().getIndexData("word2index");
            IndexData index2bioattr = tfModel.getTfIndexData().getIndexData("index2bioattr");
            // Any word missing from word2index is fed as the id stored for "[UNK]".
            Integer defaultIndex = (Integer) word2index.getIndexValue("[UNK]");

            // 2. 模型推理
            // 2.1 预处理
            long start = System.currentTimeMillis();

            TaichiParam taichiParam = taichiContext.getTaichiParam();
            // When flag is set, the lowercased queryWords request parameter overwrites the query
            // field itself, so the instance keeps the last request's query.
            if (flag) {
                this.query = ((String) taichiParam.getParams().get("queryWords")).toLowerCase();
            }
            List<String> queryWords = new ArrayList<>();
            // Splitting on a single space gives empty strings for repeated spaces; the blank check
            // drops them, so "red  shoe" yields ["red", "shoe"].
            for (String it : Arrays.asList(query.split(" "))) {
                if (StringUtils.isNotBlank(it)) {
                    queryWords.add(it);
                }
            }
            int num_tokens = queryWords.size();
            // A batch of one sequence whose length is the token count, with a matching length
            // vector.
            int query_input[][] = new int[1][num_tokens];
            int query_len[] = new int[]{num_tokens};

            for (int i = 0; i < num_tokens; i++) {
                Integer index = (Integer) word2index.getIndexValue(queryWords.get(i));
                if (index == null) {
                    index = defaultIndex;
                }
                query_input[0][i] = index;
            }
            TfGraph tfGraph = tfModel.getTfGraph();
            //2.2 set map prepare
            Map<String, Object> feeds = new HashMap<String, Object>();
            // The feed and fetch keys must match the tensor names in the loaded graph; a zero
            // dropout ratio is fed for inference.
            feeds.put("inputs_seq:0", query_input);

            feeds.put("inputs_seq_len:0", query_len);
            feeds.put("dropout_ratio:0", (float) (0.0));

            List<String> fetchs = new ArrayList<String>();
            fetchs.add("projection/cond_2/Merge:0");
            List<ZTensor> tensors = tfGraph.predict(feeds, fetchs);
            int[][] pred_bio;
            // The tensors are closed in the finally block even when copying the result fails.
            try {
                pred_bio = tensors.get(0).copyTo(new int[query_input.length][num_tokens]);
            } finally {
                for (ZTensor zTensor : tensors) {
                    zTensor.close();
                }
            }

            List<String> pred_seqs = new ArrayList<>();
            for (int i = 0; i < num_tokens; ++i) {
                // Predicted label ids are turned back into label strings such as "B-x", "I-x" or
                // "O", one per input word.
                pred_seqs.add((String) index2bioattr.getIndexValue(pred_bio[0][i]));
            }
            // 3.后处理
            List<Map<String, String>> nerResults = decodeResults(pred_seqs, queryWords);

            long end = System.currentTimeMillis();
            if (taichiContext.isDebugMode()) {
                log.warn("ner调用时间{}ms", end - start);
            }
            taichiContext.putOperatorParam(output, nerResults);
        } catch (Exception e){
            log.error("ner调用异常,返回Null");
            taichiContext.putOperatorParamWithEmptyList(output);
        }
    }

    private List<Map<String, String>> decodeResults(List<String> pred_seqs, List<String>  gold_seqs) {
        Set<Pair<String, String>> pairs = new HashSet<>();
        String pre_bio = "O";
        String v = "";
        int nums = pred_seqs.size();
        for (int i = 0; i < nums; ++i) {
            String bio = pred_seqs.get(i);
            if (bio.equals("O")) {
                if (StringUtils.isNotEmpty(v)) {
                    pairs.add(new Pair<String, String>(pre_bio.substring(2), v));
                }
                v = "";
            } else if (bio.charAt(0) == 'B') {
                if (StringUtils.isNotEmpty(v)) {
                    pairs.add(new Pair<String, String>(pre_bio.substring(2), v));
                }
                v = gold_seqs.get(i);
            } else if (bio.charAt(0) == 'I') {
                if (pre_bio.charAt(0) != 'O' && pre_bio.substring(2).equals(bio.substring(2))) {
                    v += " " + gold_seqs.get(i);
                } else {
                    if (StringUtils.isNotEmpty(v)) {
                        pairs.add(new Pair<String, String>(pre_bio.substring(2), v));
                    }
                    v = "";
                }
            }
            pre_bio = bio;
        }
        // Flushes a span still open at the end of the sequence.
        if (StringUtils.isNotEmpty(v)) {
            pairs.add(new Pair<String, String>(pre_bio.substring(2), v));
        }
        List<Map<String, String>> decodedResults = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        // Because pairs is a HashSet, repeated (type, value) pairs appear once, and values of one
        // type are joined with '#' in the set's iteration order.
        for (Pair pair : pairs) {
            String field = pair.getKey().toString();
            String value = pair.getValue().toString();
            String pre_value = MapUtils.getString(map, field, "");
            if (StringUtils.isNotEmpty(pre_value)) {
                map.put(field, pre_value + "#" + value);
            } else {
                map.put(field, value);
            }
        }
        // The result always holds exactly one map, which is empty when no span was found.
        decodedResults.add(map);
        return decodedResults;
    }

    private void warmUp() {
        try {
            TfModel tfModel = modelManager.getTFModel("weshop_ner");
            // Four all-zero token ids, enough to run the graph once; the returned tensors are not
            // read.
            int num_tokens = 4;
            int query_input[][] = new int[1][num_tokens];
            int query_len[] = new int[]{num_tokens};
            TfGraph tfGraph = tfModel.getTfGraph();
            //2.2 set map prepare
            Map<String, Object> feeds = new HashMap<String, Object>();
            feeds.put("inputs_seq:0", query_input);

            feeds.put("inputs_seq_len:0", query_len);
            feeds.put("dropout_ratio:0", (float) (0.0));

            List<String> fetchs = new ArrayList<String>();
            fetchs.add("projection/cond_2/Merge:0");
            tfGraph.predict(feeds, fetchs);
        } catch (Exception e) {
            log.error("NER模型加载失败");
        }
    }
}
