/*
 * Checks the product tag and associative word suggestion scenes on the zorbic seed words: which
 * hot words are kept, how suggestions are ordered and highlighted, and how a type 6 tag list entry
 * takes over from the query words.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static com.brivazo.global.algo.taichi.support.Scenes.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivazo.global.algo.taichi.support.EsServerExtension;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EsServerExtension.class)
class WordSuggestScenesTest {

    @Test
    void searchProductTagKeepsHotWordsWhoseTokensAreInSeveralItems() throws Exception {
        // 100 rows, so the absence checks cover the whole result.
        List<Map<String, Object>> rows = data("search_product_tag", request("tag-user", 100, "{\"queryWords\":\"mug\"}"));
        List<Object> words = field(rows, "display");

        assertTrue(words.contains("zorbic kettle"), words.toString());
        assertFalse(words.contains("quillon teapot"), "its tokens are in one item only");
        assertFalse(words.contains("zorbic mug"), "shares a token with the query");
        // Integer.valueOf(2).equals is used, so a row with no type fails the check instead of
        // throwing.
        assertTrue(rows.stream().allMatch(row -> Integer.valueOf(2).equals(row.get("type"))));
    }

    @Test
    void searchAssociativeWordGivesThreeWordsThenAWebsiteWithoutRepeats() throws Exception {
        // The query is sent as "Zorbic" with a capital letter.
        List<Map<String, Object>> rows = data("search_associative_word", request("word-user", 10, "{\"queryWords\":\"Zorbic\"}"));

        // The whole list is compared, so order and the absence of repeats both count, and the
        // suggestions come out lowercased.
        assertEquals(List.of("zorbic kettle", "zorbic mug", "zorbic lamp", "zorbic outlet", "zorbic vase"),
            field(rows, "suggestWord"));
        // Only the matched query word is wrapped in em tags.
        assertEquals("<em>zorbic</em> kettle", rows.get(0).get("highlightWord"));
    }

    @Test
    void tagListEntryOfTypeSixReplacesQueryWords() throws Exception {
        // rows is 2, so two suggestions come back. The type 6 entry's display, zorbic, replaces
        // the query word red, while the type 1 entry does not change the words.
        List<Object> words = field(data("search_associative_word", request("word-user", 2,
            "{\"queryWords\":\"red\",\"tagList\":[{\"type\":1,\"display\":\"red\"},{\"type\":6,\"display\":\"zorbic\"}]}")),
            "suggestWord");

        assertEquals(List.of("zorbic kettle", "zorbic mug"), words);
    }
}
