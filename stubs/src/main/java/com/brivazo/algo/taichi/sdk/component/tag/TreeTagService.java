// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tag tree: tag names by id, and the child tags of parent tags.
 */
public class TreeTagService {

    public Map<Long, String> getTreeTagByIds(List<Long> ids) {
        return new HashMap<>();
    }

    public Map<Long, List<String>> getTreeTagByParentId(List<Long> parentIds) {
        return new HashMap<>();
    }
}
