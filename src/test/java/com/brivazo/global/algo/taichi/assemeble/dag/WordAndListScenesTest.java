/*
 * Checks the hot word, shading word and list scenes, plus two request-level behaviours: the debug
 * flag and the uid/did requirement. Every request sends empty params, so only the user and the row
 * count vary.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.support.EsServerExtension;
import com.brivazo.global.algo.taichi.support.Scenes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EsServerExtension.class)
class WordAndListScenesTest {

    /**
     * Builds a request with empty params for the given user and row count.
     */
    private static String request(String uid, int rows) {
        return Scenes.request(uid, rows, "{}");
    }

    @Test
    void searchHotWordShowsRankedWordsAndNoneTwiceForOneUser() throws Exception {
        List<Object> first = field(data("search_hot_word", request("hot-user", 6)), "display");
        // Same user, same scene, called a second time.
        List<Object> second = field(data("search_hot_word", request("hot-user", 6)), "display");

        // Both calls must fill all six rows.
        assertEquals(6, first.size());
        assertEquals(6, second.size());
        assertFalse(first.contains("old trend"), "rank above 500 is not a hot word");
        // The second call must return six different words, so no word is shown twice to the same
        // user.
        assertTrue(Collections.disjoint(first, second), first + " then " + second);
    }

    @Test
    void rankHotWordOrdersValidWordsByPopularity() throws Exception {
        List<Object> words = field(data("rank_hot_word", request("rank-user", 3)), "term");

        // The exact order is checked, most popular first, with three rows.
        assertEquals(List.of("Summer Dresses", "Gaming Chairs", "Smart Watches"), words);
    }

    @Test
    void searchShadingWordAlternatesHotWordsAndLists() throws Exception {
        List<Map<String, Object>> rows = data("search_shading_word", request("shading-user", 4));

        // Four rows alternate type 0 and type 1, and a type 1 row carries a title.
        assertEquals(List.of(0, 1, 0, 1), field(rows, "type"));
        assertNotNull(rows.get(1).get("title"));
    }

    @Test
    void listRecPicksItemsFromTheItemList() throws Exception {
        List<Map<String, Object>> rows = data("list_rec", request("list-user", 3));

        assertEquals(3, rows.size());
        assertTrue(rows.stream().allMatch(row -> row.get("itemNum") != null));
    }

    @Test
    void debugRequestReturnsDebugMapAndCompletedItems() throws Exception {
        // debug is set in the raw request JSON because the request helper has no flag for it.
        TaichiResult result = Scenes.run("list_rec",
            "{\"uid\":\"debug-user\",\"rows\":2,\"debug\":true,\"params\":{}}");

        // The debug map holds the request params, and each returned item gains _tc_image and
        // itemId.
        assertTrue(result.getDebug().containsKey("_request_params_"));
        Map<String, Object> item = result.getData().get(0);
        assertNotNull(item.get("_tc_image"));
        assertNotNull(item.get("itemId"));
    }

    @Test
    void requestWithoutUidOrDidFailsWithTheCacheMessage() {
        // A request with neither uid nor did fails with a RuntimeException whose message is
        // compared exactly.
        Exception error = assertThrows(RuntimeException.class,
            () -> Scenes.run("search_hot_word", "{\"rows\":5,\"params\":{}}"));

        assertEquals("缺失必须的缓存参数！uid or did为空！", error.getMessage());
    }
}
