/*
 * Runs the search scenes against the ponchos and scarf described by the constants, checking
 * recall, price and brand filtering, ordering and required parameters. Most tests go through
 * Scenes.data with 10 rows. One test builds a TaichiContext by hand and runs
 * SearchProductEndMatchPolicy alone. It puts in the query-word map and row settings first, then
 * reads the output back under the key given to the constructor.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductEndMatchPolicy;
import com.brivazo.global.algo.taichi.support.EsServerExtension;
import com.brivazo.global.algo.taichi.support.Scenes;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EsServerExtension.class)
class SearchScenesTest {
    /** Coral Knit Poncho: brand Ostra, source 40011 (ships to area 5), 25.00, adminWeight 3. */
    private static final Long KNIT = 747826311141040101L;
    /** Coral Fringe Poncho: brand C&A, source 40012 (ships to area 6), 45.00. */
    private static final Long FRINGE = 747826311141040102L;
    /** Ostra Coral Wool Wrap: product poncho, the head word not in its title. */
    private static final Long WRAP = 747826311141040103L;
    /** Sand Hooded Poncho: source 40011, adminWeight 5. */
    private static final Long HOODED = 747826311141040104L;
    /** Coral Silk Scarf: no product word of the dictionary, no clip features. */
    private static final Long SCARF = 747826311141040105L;

    private static String request(String uid, String params) {
        return Scenes.request(uid, 10, params);
    }

    /**
     * Returns the tradeItemId column in result order.
     */
    private static List<Object> ids(String scene, String uid, String params) throws Exception {
        return field(data(scene, request(uid, params)), "tradeItemId");
    }

    /**
     * Each score must be at least the next, so equal neighbours pass. Fewer than two scores pass
     * trivially, and the cast requires the scores to be Double values.
     */
    private static void assertDescending(List<Object> scores) {
        for (int i = 1; i < scores.size(); i++) {
            assertTrue((Double) scores.get(i - 1) >= (Double) scores.get(i), scores.toString());
        }
    }

    @Test
    void appSearchFindsTheQueryItemsAndAppliesAPricePhrase() throws Exception {
        List<Object> all = ids("app_search", "as-user", "{\"queryWords\":\"coral poncho\"}");
        // "under 30 dollars" keeps the 25.00 knit poncho and drops the 45.00 fringe poncho.
        List<Object> cheap = ids("app_search", "as-price-user", "{\"queryWords\":\"coral poncho under 30 dollars\"}");

        assertTrue(all.containsAll(List.of(KNIT, FRINGE)), all.toString());
        assertTrue(cheap.contains(KNIT), cheap.toString());
        assertFalse(cheap.contains(FRINGE), cheap.toString());
    }

    @Test
    void appSearchKeepsABrandThatTheLemmatiserSplits() throws Exception {
        // c&a must be kept as a whole brand: the Ostra knit poncho is also coral but must be left
        // out.
        List<Object> items = ids("app_search", "as-brand-user", "{\"queryWords\":\"c&a coral poncho\"}");

        assertTrue(items.contains(FRINGE), items.toString());
        assertFalse(items.contains(KNIT), "an Ostra poncho is not a C&A item: " + items);
    }

    @Test
    void appSearchTestPutsFullyMatchedItemsBeforeNegativeSamples() throws Exception {
        List<Object> items = ids("app_search_test", "ast-user", "{\"queryWords\":\"coral poncho\"}");

        // The first two places hold the two fully matching items in either order. The sand hooded
        // poncho is still returned further down.
        assertEquals(Set.of(KNIT, FRINGE), Set.copyOf(items.subList(0, 2)));
        assertTrue(items.contains(HOODED), items.toString());
    }

    @Test
    void appSearchVecRanksItemsByKnnScore() throws Exception {
        List<Map<String, Object>> rows = data("app_search_vec", request("vec-user", "{\"queryWords\":\"coral poncho\"}"));

        assertTrue(Set.of(KNIT, FRINGE).contains(rows.get(0).get("tradeItemId")), rows.toString());
        // The top item is one of the two coral ponchos, and the scores run from high to low.
        assertDescending(field(rows, "score"));
    }

    @Test
    void siteItemSearchWithoutQueryPutsTheWeightedItemsOfTheSourceFirst() throws Exception {
        List<Object> items = ids("site_item_search", "site-user", "{\"queryWords\":\"\",\"source\":40011}");

        // Empty words with source 40011: adminWeight 5 puts the hooded poncho ahead of the knit
        // poncho (3). The fringe poncho belongs to source 40012 and is left out.
        assertEquals(List.of(HOODED, KNIT), items.subList(0, 2));
        assertTrue(items.contains(WRAP), items.toString());
        assertFalse(items.contains(FRINGE), items.toString());
    }

    @Test
    void siteItemSearchReturnsAFullyMatchedItemOnce() throws Exception {
        List<Object> items = ids("site_item_search", "site-fully-user", "{\"queryWords\":\"coral silk\"}");

        // Counts occurrences, so the scarf must appear once however many recalls match it.
        assertEquals(1, Collections.frequency(items, SCARF), items.toString());
    }

    @Test
    void siteItemSearchPutsItemsOfSourcesShippingToTheUserFirst() throws Exception {
        // The JSON is written by hand to add userLoc 6, the area that source 40012 ships to.
        List<Object> items = field(data("site_item_search",
            "{\"uid\":\"site-area-user\",\"rows\":10,\"userLoc\":[6],\"params\":{\"queryWords\":\"coral poncho\"}}"), "tradeItemId");

        // The indexOf >= 0 check comes first so a missing fringe poncho, whose index would be -1,
        // cannot pass as coming first.
        assertTrue(items.indexOf(FRINGE) >= 0 && items.indexOf(FRINGE) < items.indexOf(KNIT), items.toString());
    }

    @Test
    void productEndRecallKeepsABrandItemWhoseTitleLacksTheHeadWord() throws Exception {
        // The context carries scene app_search and empty params; everything the policy gets is put
        // in as operator params below.
        TaichiContext context = new TaichiContext(new TaichiParam("app_search",
            JSONObject.parseObject("{\"uid\":\"end-user\",\"params\":{}}")));
        List<String> words = List.of("ostra", "coral", "poncho");
        // The same word list is used as both the distinct and the original distinct words, with
        // poncho as product word and ostra as brand word.
        context.putOperatorParam("QRMap", Map.of("distinctWordsList", words, "oriDistinctWordsList", words,
            "productWordsList", List.of("poncho"), "brandWordsList", List.of("ostra")));
        context.putOperatorParam("rowsParam", 10);
        context.putOperatorParam("rowsNum", 20);
        context.putOperatorParam("flFields", new String[] {"tradeItemId"});

        // execute writes its rows into the context under productEndMatchData, the name given to
        // the constructor, which is read back next.
        new SearchProductEndMatchPolicy("productEndMatchData").execute(context);

        List<Object> items = field(context.getOperatorParam("productEndMatchData"), "tradeItemId");
        // The wrap lacks the head word poncho in its title but has brand ostra, and it must be
        // recalled next to the knit poncho.
        assertTrue(items.containsAll(List.of(KNIT, WRAP)), items.toString());
    }

    @Test
    void itemSearchFullScreenRecallsItemsLikeTheStickyOneAndNeedsIt() throws Exception {
        List<Object> items = ids("item_search_full_screen", "full-user", "{\"stickyId\":" + KNIT + "}");
        Exception error = assertThrows(IllegalArgumentException.class,
            () -> Scenes.run("item_search_full_screen", request("full-user", "{}")));

        assertTrue(items.contains(FRINGE), items.toString());
        // The sticky knit poncho is never in its own results, while the other coral poncho is.
        assertFalse(items.contains(KNIT), items.toString());
        assertEquals("stickyId is empty", error.getMessage());
    }

    @Test
    void replaceWrongItemOrdersTitleMatchesByImageLikeness() throws Exception {
        // title and tradeItemId are both sent as strings, and the item named by tradeItemId must
        // come first.
        List<Map<String, Object>> rows = data("replace_wrong_item",
            request("replace-user", "{\"title\":\"coral poncho\",\"tradeItemId\":\"" + FRINGE + "\"}"));

        assertEquals(FRINGE, rows.get(0).get("tradeItemId"));
        // The rows must run from the highest embScore to the lowest.
        assertDescending(field(rows, "embScore"));
        // A slash in the title is plain text, not query syntax.
        assertEquals(FRINGE, data("replace_wrong_item",
            request("replace-user", "{\"title\":\"coral / poncho\",\"tradeItemId\":\"" + FRINGE + "\"}")).get(0).get("tradeItemId"));
    }

    @Test
    void rankSearchRecHighlightsTheQueryWords() throws Exception {
        List<Map<String, Object>> rows = data("rank_search_rec", request("rank-user", "{\"queryWords\":\"coral poncho\"}"));

        // The whole list is compared, so exactly one row must come back, with each query word
        // wrapped in em tags.
        assertEquals(List.of("<em>coral</em> <em>poncho</em> looks"), field(rows, "highlightWord"));
    }
}
