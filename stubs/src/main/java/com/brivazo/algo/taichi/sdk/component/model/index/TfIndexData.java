// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.model.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A model's index data tables, by name. Table NAME is the file NAME of the model's folder, one
 * "key TAB value" line per entry, read when first asked for. A side named "index" holds integers,
 * any other side text: word2index maps String to Integer, index2bioattr Integer to String.
 */
public class TfIndexData {
    private final Path folder;
    private final Map<String, IndexData> tables = new ConcurrentHashMap<>();

    public TfIndexData(Path folder) {
        this.folder = folder;
    }

    public IndexData getIndexData(String name) {
        return tables.computeIfAbsent(name, this::read);
    }

    private IndexData read(String name) {
        boolean integerKeys = name.startsWith("index");
        boolean integerValues = name.endsWith("index");
        Map<Object, Object> values = new HashMap<>();
        try {
            for (String line : Files.readAllLines(folder.resolve(name), StandardCharsets.UTF_8)) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] parts = line.split("\t", 2);
                values.put(integerKeys ? (Object) Integer.valueOf(parts[0]) : parts[0],
                    integerValues ? (Object) Integer.valueOf(parts[1]) : parts[1]);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new IndexData(values);
    }
}
