// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.tag;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag tree: tag names by id, and the child tags of parent tags. The tree is the file
 * stubs/tag-tree/tags.tsv (one tag a line: id, parent id, name, tab separated; lines starting
 * with # are comments), read at first use.
 */
public class TreeTagService {
    private static final Path TAGS_FILE = Path.of("stubs", "tag-tree", "tags.tsv");

    private Map<Long, String> names;
    private Map<Long, List<Long>> children;

    /**
     * The names of the tags among ids, in the order asked; unknown ids are left out.
     */
    public Map<Long, String> getTreeTagByIds(List<Long> ids) {
        load();
        Map<Long, String> result = new LinkedHashMap<>();
        for (Long id : ids) {
            if (names.containsKey(id)) {
                result.put(id, names.get(id));
            }
        }
        return result;
    }

    /**
     * The names of the child tags of each parent id that has children, in file order.
     */
    public Map<Long, List<String>> getTreeTagByParentId(List<Long> parentIds) {
        load();
        Map<Long, List<String>> result = new LinkedHashMap<>();
        for (Long parentId : parentIds) {
            List<String> childNames = new ArrayList<>();
            for (Long child : children.getOrDefault(parentId, List.of())) {
                childNames.add(names.get(child));
            }
            if (!childNames.isEmpty()) {
                result.put(parentId, childNames);
            }
        }
        return result;
    }

    private synchronized void load() {
        if (names != null) {
            return;
        }
        Map<Long, String> tagNames = new LinkedHashMap<>();
        Map<Long, List<Long>> tagChildren = new LinkedHashMap<>();
        try {
            for (String line : Files.readAllLines(TAGS_FILE, StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                String[] cells = line.split("\t");
                Long id = Long.valueOf(cells[0].trim());
                tagNames.put(id, cells[2].trim());
                tagChildren.computeIfAbsent(Long.valueOf(cells[1].trim()), k -> new ArrayList<>()).add(id);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        children = tagChildren;
        names = tagNames;
    }
}
