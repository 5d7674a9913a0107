// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.graph;

import com.brivazo.algo.taichi.sdk.component.model.domain.ZTensor;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A model's graph: feeds in, fetched tensors out. A lookup table of the model's folder plays it:
 * <ul>
 * <li>{@code token2tag} ("token index TAB tag index" lines), a tagger: feed {@code inputs_seq:0}
 * (int[rows][n] token indices) gives fetch {@code projection/cond_2/Merge:0}, int[rows][n] tag
 * indices; a token index outside the table throws.</li>
 * <li>{@code id2vector} ("id TAB dim:value dim:value ..." lines, unlisted ids and dims are 0), an
 * encoder: the ids of feed {@code inputs:0} (or {@code input_v1:0}, long[rows][n]) give fetch
 * {@code add_2:0}, float[rows][256], the sum of their vectors, each weighted by the first value of
 * its row of {@code input_v2:0} when that is fed.</li>
 * </ul>
 */
public class TfGraph {
    private static final String TAGS_FETCH = "projection/cond_2/Merge:0";
    private static final String EMBEDDING_FETCH = "add_2:0";
    private static final int EMBEDDING_DIMENSION = 256;

    private final String name;
    private final Map<Integer, Integer> token2tag = new HashMap<>();
    private final Map<Long, float[]> id2vector = new HashMap<>();

    public TfGraph(Path folder) {
        this.name = folder.getFileName().toString();
        try {
            if (Files.exists(folder.resolve("token2tag"))) {
                for (String[] line : lines(folder.resolve("token2tag"))) {
                    token2tag.put(Integer.valueOf(line[0]), Integer.valueOf(line[1]));
                }
            } else {
                for (String[] line : lines(folder.resolve("id2vector"))) {
                    float[] vector = new float[EMBEDDING_DIMENSION];
                    for (String entry : line[1].split(" ")) {
                        String[] dimValue = entry.split(":");
                        vector[Integer.parseInt(dimValue[0])] = Float.parseFloat(dimValue[1]);
                    }
                    id2vector.put(Long.valueOf(line[0]), vector);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static List<String[]> lines(Path file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isEmpty()) {
                lines.add(line.split("\t", 2));
            }
        }
        return lines;
    }

    public List<ZTensor> predict(Map<String, Object> feeds, List<String> fetches) {
        List<ZTensor> tensors = new ArrayList<>();
        for (String fetch : fetches) {
            if (TAGS_FETCH.equals(fetch) && !token2tag.isEmpty()) {
                tensors.add(new ZTensor(tag((int[][]) feed(feeds, "inputs_seq:0"))));
            } else if (EMBEDDING_FETCH.equals(fetch) && !id2vector.isEmpty()) {
                Object ids = feeds.containsKey("inputs:0") ? feeds.get("inputs:0") : feed(feeds, "input_v1:0");
                tensors.add(new ZTensor(embed((long[][]) ids, (float[][]) feeds.get("input_v2:0"))));
            } else {
                throw new IllegalArgumentException("the graph of " + name + " has no output " + fetch);
            }
        }
        return tensors;
    }

    private Object feed(Map<String, Object> feeds, String input) {
        Object value = feeds.get(input);
        if (value == null) {
            throw new IllegalArgumentException("the graph of " + name + " needs the feed " + input);
        }
        return value;
    }

    private int[][] tag(int[][] tokens) {
        int[][] tags = new int[tokens.length][];
        for (int row = 0; row < tokens.length; row++) {
            tags[row] = new int[tokens[row].length];
            for (int i = 0; i < tokens[row].length; i++) {
                Integer tag = token2tag.get(tokens[row][i]);
                if (tag == null) {
                    throw new IllegalArgumentException("token index " + tokens[row][i] + " is outside the vocabulary of "
                        + name);
                }
                tags[row][i] = tag;
            }
        }
        return tags;
    }

    private float[][] embed(long[][] ids, float[][] weights) {
        float[][] embeddings = new float[ids.length][EMBEDDING_DIMENSION];
        for (int row = 0; row < ids.length; row++) {
            for (int i = 0; i < ids[row].length; i++) {
                float[] vector = id2vector.get(ids[row][i]);
                float weight = weights == null ? 1f : weights[i][0];
                for (int d = 0; vector != null && d < EMBEDDING_DIMENSION; d++) {
                    embeddings[row][d] += weight * vector[d];
                }
            }
        }
        return embeddings;
    }
}
