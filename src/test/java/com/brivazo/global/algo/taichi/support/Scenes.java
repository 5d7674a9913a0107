package com.brivazo.global.algo.taichi.support;

import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import stub.runner.SceneRunner;

/**
 * Runs a scene through the host stand-in's runner, as the host would.
 */
public final class Scenes {
    private Scenes() {
    }

    /**
     * A request of the given user and page size with the given params (a JSON object).
     */
    public static String request(String uid, int rows, String params) {
        // params goes in unquoted, so it must already be JSON text such as {}; offset is always 0
        // and sessionClientId always s1.
        return "{\"uid\":\"" + uid + "\",\"rows\":" + rows + ",\"offset\":0,\"sessionClientId\":\"s1\",\"params\":" + params + "}";
    }

    public static TaichiResult run(String scene, String requestJson) throws Exception {
        return SceneRunner.run(scene, requestJson);
    }

    public static List<Map<String, Object>> data(String scene, String requestJson) throws Exception {
        return run(scene, requestJson).getData();
    }

    /**
     * A row lacking the field gives null, so the list keeps one entry per row, in row order.
     */
    public static List<Object> field(List<Map<String, Object>> data, String name) {
        return data.stream().map(row -> row.get(name)).collect(Collectors.toList());
    }
}
