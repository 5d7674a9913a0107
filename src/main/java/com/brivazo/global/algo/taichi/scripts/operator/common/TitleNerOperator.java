/*
 * Tags product titles with attribute entities using a TensorFlow sequence model that the shared
 * model manager holds under one fixed name. The constructor records the output key and runs one
 * throwaway prediction through warmUp. For each item in the "userSaveItem" list, execute
 * normalizes and tokenizes the title and keeps only tokens with a letter or digit. It maps those
 * tokens to vocabulary ids, runs the graph, turns the predicted ids back into BIO tags, and has
 * decodeResults join tagged words into attribute-to-value strings. The map of item id to
 * attributes goes under the output key, and any exception writes an empty map there instead.
 */
package com.brivazo.global.algo.taichi.scripts.operator.common;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.model.TfModel;
import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import com.brivazo.algo.taichi.sdk.component.model.graph.TfGraph;
import com.brivazo.algo.taichi.sdk.component.model.index.IndexData;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.operator.CommonOperatorSync;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.process.CoreLabelTokenFactory;
import edu.stanford.nlp.process.PTBTokenizer;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 商品标题命名实体识别算子
 */
public class TitleNerOperator extends CommonOperatorSync {

    private static final Logger log = LoggerFactory.getLogger(TitleNerOperator.class);

    public ModelManager modelManager = TaichiComponents.getModelManager();

    public String output;

    /**
     * Sets output before warmUp runs; warmUp catches its own exceptions, so the operator is still
     * built when the model cannot be reached.
     */
    public TitleNerOperator(String output) {
        this.output = output;

        warmUp();
    }

    @Override
    public void execute(TaichiContext taichiContext) throws Exception {

        try {

            // The model and both index tables are looked up again on every call rather than kept
            // in fields.
            TfModel tfModel = modelManager.getTFModel("weshop_title_ner");
            IndexData word2index = tfModel.getTfIndexData().getIndexData("word2index");
            IndexData index2bioattr = tfModel.getTfIndexData().getIndexData("index2bioattr");
            // Id used for every token that word2index does not contain.
            Integer defaultIndex = (Integer)word2index.getIndexValue("[UNK]");

            long start = System.currentTimeMillis();

            taichiContext.getTaichiParam();

            List<Map<String, Object>> title_list = (List<Map<String, Object>>) taichiContext.getOperatorParam("userSaveItem");

            // A null or empty list writes an empty map and returns, so later operators still find
            // the output key set.
            if (CollectionUtils.isEmpty(title_list)) {
                taichiContext.putOperatorParamWithEmptyMap(output);
                return;
            }
            Map<Long, Map<String, String>> finalResults = new HashMap<>();

            for (Map<String, Object> map: title_list){

                Long itemId = MapUtils.getLong(map, "id");
                String title = MapUtils.getString(map, "title");
                // Normalizes before tokenizing: "Mug w/ Lid---Blue" becomes "Mug with Lid Blue"
                // and then "mug with lid blue".
                title = title.replace(" w/ ", " with ").replace("---", " ").toLowerCase();

                // tokenize
                PTBTokenizer ptbt = new PTBTokenizer(new StringReader(title), new CoreLabelTokenFactory(), "ptb3Escaping=false");
                // With ptb3Escaping=false the tokens keep brackets and quotes as written instead
                // of PTB escape forms.
                List<CoreLabel> sent = ptbt.tokenize();

                // drop blank and punctuation tokens
                List<String> titleWords = new ArrayList<>();
                for (CoreLabel w: sent){
                    String word = w.toString();
                    // isPunc rejects tokens such as "-" or "&" and keeps "3.5oz"; later positions
                    // index titleWords, so the tags stay aligned with these kept words.
                    if (StringUtils.isNotBlank(word) && !isPunc(word))
                        titleWords.add(word);
                }
                // get features
                int num_tokens = titleWords.size();
                // A batch of one row whose length is the kept token count; if every token is
                // dropped, the model gets an empty sequence.
                int[][] query_input = new int[1][num_tokens];
                int[] query_len = {num_tokens};
                for (int i = 0; i < num_tokens; i++) {
                    Integer index = (Integer)word2index.getIndexValue(titleWords.get(i));
                    if (index == null) index = defaultIndex;
                    query_input[0][i] = index;
                }

                // predict
                TfGraph tfGraph = tfModel.getTfGraph();
                Map<String, Object> feeds = new HashMap<>();
                feeds.put("inputs_seq:0", query_input);
                feeds.put("inputs_seq_len:0", query_len);
                feeds.put("dropout_ratio:0", 0.f);
                List<String> fetchs = new ArrayList<>();
                // The fetched tensor holds one tag id per token, and copyTo needs its shape to
                // match pred_bio, [1][num_tokens].
                fetchs.add("projection/cond_2/Merge:0");
                List<ZTensor> tensors = tfGraph.predict(feeds, fetchs);

                // get predict
                int[][] pred_bio = new int[query_input.length][num_tokens];
                try {
                    pred_bio = tensors.get(0).copyTo(pred_bio);
                } finally {
                    for (ZTensor zTensor : tensors) {
                        zTensor.close();
                    }
                }

                // process result
                List<String> pred_seqs = new ArrayList<>();
                for (int i = 0; i < num_tokens; i++) {
                    // Each tag must be "O" or start with 'B' or 'I' followed by one separator
                    // character, because decodeResults reads the attribute name from index 2.
                    pred_seqs.add((String)index2bioattr.getIndexValue(pred_bio[0][i]));
                }

                // decode the result
                List<Map<String, String>> nerResults = decodeResults(pred_seqs, titleWords);

                // decodeResults always returns one map, so an item is left out of finalResults
                // only when no entity was found.
                if (!nerResults.isEmpty()) {
                    Map<String, String> result = nerResults.get(0);
                    if (!result.isEmpty()) {
                        finalResults.put(itemId, result);
                    }
                }
            }
            long end = System.currentTimeMillis();
            if(taichiContext.isDebugMode()){
                log.warn("ner调用时间{}ms", end- start);
            }

            log.error("ner调用时间{}ms", end- start);
            // Results are keyed by item id, so a repeated id keeps the result of the last item
            // with that id.
            taichiContext.putOperatorParam(output, finalResults);
        } catch (Exception e) {
            // A failure on any single item discards the results for every item in the call.
            log.error("ner调用异常,返回Null");
            taichiContext.putOperatorParamWithEmptyMap(output);
        }
    }

    /**
     * matches must cover the whole word, so the leading and trailing ".*" let one character from
     * the class appear anywhere; a word with none counts as punctuation.
     */
    private Boolean isPunc(String word){
        String regex = ".*[a-zA-z0-9].*";
        if (word.matches(regex))
            return false;
        return true;
    }

    /**
     * Walks tags and words in step, building a span while tags continue. For example, tags
     * B-color, I-color, O, B-size over "dark blue mug large" give pairs (color, "dark blue") and
     * (size, "large").
     */
    private List<Map<String, String>> decodeResults(List<String> pred_seqs, List<String> gold_seqs){

        // The set drops repeated identical pairs, and its iteration order is unspecified, so the
        // values joined with "#" can come out in a different order than in the title.
        Set<Pair<String, String>> pairs = new HashSet<>();
        String pre_bio = "O";
        String v = "";
        int nums = pred_seqs.size();
        for (int i = 0; i < nums; i++) {
            String bio = pred_seqs.get(i);
            if (bio.equals("O")) {
                if (StringUtils.isNotEmpty(v))
                    pairs.add(new Pair<>(pre_bio.substring(2), v));
                v = "";
            }
            else if (bio.charAt(0) == 'B') {
                if (StringUtils.isNotEmpty(v))
                    pairs.add(new Pair<>(pre_bio.substring(2), v));
                v = gold_seqs.get(i);
            }
            else if (bio.charAt(0) == 'I') {
                if (pre_bio.charAt(0) != 'O' && pre_bio.substring(2).equals(bio.substring(2)))
                    v = v + " " + gold_seqs.get(i);
                else {
                    if (StringUtils.isNotEmpty(v))
                        pairs.add(new Pair<>(pre_bio.substring(2), v));
                    v = "";
                }
            }
            pre_bio = bio;
        }
        // Flushes a span that runs to the last token.
        if (StringUtils.isNotEmpty(v))
            pairs.add(new Pair<>(pre_bio.substring(2), v));

        List<Map<String, String>> decodedResults = new ArrayList<>();
        Map<String, String> map = new HashMap<>();
        for (Pair pair: pairs) {
            String field = pair.getKey().toString();
            String value = pair.getValue().toString();

            // Repeated attributes are joined, e.g. "red" then "blue" gives "red#blue".
            String pre_value = MapUtils.getString(map, field, "");
            if (StringUtils.isNotEmpty(pre_value))
                map.put(field, pre_value + "#" + value);
            else
                map.put(field, value);
        }
        decodedResults.add(map);

        return decodedResults;
    }

    private void warmUp(){
        try {
            // Feeds a fixed 1x4 sequence whose ids and output are never read, only so the graph
            // runs once; failures are only logged.
            TfModel tfModel = modelManager.getTFModel("weshop_title_ner");
            int num_tokens = 4;
            int[][] query_input = new int[1][num_tokens];
            int[] query_len = {num_tokens};

            // predict
            TfGraph tfGraph = tfModel.getTfGraph();
            Map<String, Object> feeds = new HashMap<>();
            feeds.put("inputs_seq:0", query_input);
            feeds.put("inputs_seq_len:0", query_len);
            feeds.put("dropout_ratio:0", 0.f);
            List<String> fetchs = new ArrayList<>();
            fetchs.add("projection/cond_2/Merge:0");
            tfGraph.predict(feeds, fetchs);

        } catch (Exception e) {
            log.error("NER模型加载失败");
        }
    }
}
