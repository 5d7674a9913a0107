/*
 * Runs the query_ner scene without EsServerExtension and checks the single entity map it builds
 * from the query words. Its keys are entity types and its values are lowercased words.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivazo.global.algo.taichi.support.Scenes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class QueryNerSceneTest {

    private static String request(String params) {
        return Scenes.request("ner-user", 1, params);
    }

    @Test
    void queryNerGivesTheEntitiesOfTheLowercasedQueryWords() throws Exception {
        // The capital N and the double space are gone from the output: "Nike  red shoes" gives
        // nike, red and shoes.
        List<Map<String, Object>> rows = data("query_ner", request("{\"queryWords\":\"Nike  red shoes\"}"));

        assertEquals(List.of(Map.of("brand", "nike", "color", "red", "category", "shoes")), rows);
    }

    @Test
    void spansContinueOnlyWithTheirTypeAndOneTypeJoinsItsValuesWithHash() throws Exception {
        // "floofy" is outside word2index ([UNK], tag O); the second "shirt" (I-category) follows a
        // colour, so it is dropped.
        Map<String, Object> entities = data("query_ner",
            request("{\"queryWords\":\"new balance floofy zara polo shirt red shirt\"}")).get(0);

        assertEquals(Set.of("brand", "category", "color"), entities.keySet());
        // Two brand spans share one key, so their values arrive joined by #. Splitting into a Set
        // ignores their order.
        assertEquals(Set.of("new balance", "zara"), Set.of(((String) entities.get("brand")).split("#")));
        assertEquals("polo shirt", entities.get("category"));
        assertEquals("red", entities.get("color"));
    }

    @Test
    void requestWithoutQueryWordsGivesAnEmptyList() throws Exception {
        // Without queryWords the result is an empty list, not a row with no keys.
        assertEquals(List.of(), data("query_ner", request("{}")));
    }
}
