/*
 * Runs the home feed, special category, detail page, full page and source album scenes and checks
 * which items come back and which pm code each row carries. The code is the part of the acm string
 * after "pm=", so tests map item ids to codes such as "103" or "201". The user histories in the
 * class comment drive the expectations. A user with no events gets no "103" rows. Users with
 * clicks and saves get those rows mixed in, and the disliked kite disappears.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static com.brivazo.global.algo.taichi.support.Scenes.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivazo.global.algo.taichi.support.EsServerExtension;
import com.brivazo.global.algo.taichi.support.Scenes;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Users h8a, h8b and h8c clicked the dragon kite an hour ago, saved the red lantern two days ago and
 * disliked the rainbow kite (the most saved item) a day ago; h8d clicked the dragon kite an hour ago
 * and the cast iron teapot twenty days ago (src/test/resources/es-data, times relative to the load).
 */
@ExtendWith(EsServerExtension.class)
class HomeAndDetailScenesTest {

    private static final long RAINBOW_KITE = 747826311141080005L;
    private static final long DELTA_KITE = 747826311141080006L;
    private static final long SILK_LANTERN = 747826311141080004L;
    /**
     * The four kites; the click recall test accepts any of them as the first item.
     */
    private static final Set<Long> KITES = Set.of(747826311141080001L, RAINBOW_KITE, DELTA_KITE, 747826311141080007L);
    private static final long STICKY_HANGER = 747826311141080021L;
    private static final long HANGER_WITH_PLANTER = 747826311141080022L;
    private static final long BOHO_HANGER = 747826311141080023L;
    private static final long JUTE_PLANTER = 747826311141080024L;
    private static final long COTTON_HANGER = 747826311141080026L;

    /**
     * Returns everything after the first "pm=" in acm; for example "x;pm=103" gives "103".
     */
    private static String pm(Map<String, Object> row) {
        String acm = String.valueOf(row.get("acm"));
        return acm.substring(acm.indexOf("pm=") + 3);
    }

    private static Map<Object, String> pmById(List<Map<String, Object>> rows) {
        // Collectors.toMap throws IllegalStateException on a repeated tradeItemId, so these tests
        // also fail if a scene returns an item twice.
        return rows.stream().collect(Collectors.toMap(row -> row.get("tradeItemId"), HomeAndDetailScenesTest::pm));
    }

    @Test
    void homeTrendingRecMixesPersonalRecallsIntoHotItemsAndDropsTheDislikedOne() throws Exception {
        // h8fresh has no events in the seed data, so it shows the scene's output without personal
        // recalls.
        Map<Object, String> fresh = pmById(data("home_trending_rec", request("h8fresh", 50, "{}")));
        Map<Object, String> user = pmById(data("home_trending_rec", request("h8a", 50, "{}")));

        assertEquals("201", fresh.get(RAINBOW_KITE), "the most saved item is hot: " + fresh);
        // No row carries "103" for a user without history.
        assertFalse(fresh.containsValue("103"), fresh.toString());
        assertEquals("103", user.get(DELTA_KITE), user.toString());
        assertEquals("103", user.get(SILK_LANTERN), user.toString());
        assertTrue(user.containsValue("201"), user.toString());
        // The disliked kite is missing from the result altogether, even though it is the most
        // saved item and is hot for the fresh user.
        assertFalse(user.containsKey(RAINBOW_KITE), user.toString());
    }

    @Test
    void homeTrendingRecV1MixesSaveAndClickRecallsAndDropsTheDislikedOne() throws Exception {
        Map<Object, String> user = pmById(data("home_trending_rec_v1", request("h8b", 50, "{}")));

        assertEquals("103", user.get(DELTA_KITE), user.toString());
        assertEquals("103", user.get(SILK_LANTERN), user.toString());
        assertTrue(user.containsValue("201"), user.toString());
        assertFalse(user.containsKey(RAINBOW_KITE), user.toString());
    }

    @Test
    void appMainPageMixesClickRecallsIntoWeightedItemsAndDropsTheDislikedOne() throws Exception {
        Map<Object, String> user = pmById(data("app_main_page", request("h8c", 30, "{}")));

        // app_main_page gives the delta kite "102", not "103", and some other row must carry
        // "101".
        assertEquals("102", user.get(DELTA_KITE), user.toString());
        assertTrue(user.containsValue("101"), user.toString());
        assertFalse(user.containsKey(RAINBOW_KITE), user.toString());
    }

    @Test
    void recentClickOutweighsOldClickInClickRecall() throws Exception {
        List<Map<String, Object>> rows = data("app_main_page", request("h8d", 30, "{}"));

        // Takes the first row coded "102". h8d clicked a kite an hour ago and the teapot twenty
        // days ago, so one of the kites must lead.
        Object firstClickRecall = rows.stream().filter(row -> pm(row).equals("102")).findFirst()
            .orElseThrow().get("tradeItemId");
        assertTrue(KITES.contains(firstClickRecall), "kite clicked an hour ago before teapot clicked 20 days ago: "
            + field(rows, "tradeItemId"));
    }

    @Test
    void specialCategoryRecReturnsItemsOfItsSitesThenOfItsCategories() throws Exception {
        List<Object> ids = field(data("special_category_rec", request("h8special", 20, "{}")), "tradeItemId");

        // Keeps only ids that start with this prefix, the range the expected items fall in, so
        // other results do not shift the positions checked.
        List<Object> mine = ids.stream().filter(id -> id.toString().startsWith("7478263111410800")).collect(Collectors.toList());
        // The first two must be exactly these two, in this order. The rest are compared as a set,
        // so their order does not matter.
        assertEquals(List.of(747826311141080035L, 747826311141080036L), mine.subList(0, 2), ids.toString());
        assertEquals(Set.of(747826311141080031L, 747826311141080032L, 747826311141080033L, 747826311141080034L),
            Set.copyOf(mine.subList(2, mine.size())), ids.toString());
    }

    @Test
    void webDetailPageRecReturnsSimilarItemsAndNeedsStickyId() throws Exception {
        List<Object> ids = field(data("web_detail_page_rec",
            request("h8detail", 10, "{\"stickyId\":" + STICKY_HANGER + "}")), "tradeItemId");

        assertTrue(ids.containsAll(List.of(HANGER_WITH_PLANTER, BOHO_HANGER, JUTE_PLANTER,
            747826311141080025L, COTTON_HANGER)), ids.toString());
        // The sticky item is never among its own similar items.
        assertFalse(ids.contains(STICKY_HANGER), ids.toString());
        Exception error = assertThrows(IllegalArgumentException.class,
            () -> Scenes.run("web_detail_page_rec", request("h8detail", 10, "{}")));
        assertEquals("stickyId is empty", error.getMessage());
    }

    @Test
    void appFullPageRecReturnsSimilarItemsAndNeedsStickyId() throws Exception {
        List<Object> ids = field(data("app_full_page_rec",
            request("h8full", 2, "{\"stickyId\":" + STICKY_HANGER + "}")), "tradeItemId");

        // rows is 2, so exactly two items come back, both taken from the five similar hangers and
        // planters.
        assertEquals(2, ids.size());
        assertTrue(List.of(HANGER_WITH_PLANTER, BOHO_HANGER, JUTE_PLANTER, 747826311141080025L,
            COTTON_HANGER).containsAll(ids), ids.toString());
        Exception error = assertThrows(IllegalArgumentException.class,
            () -> Scenes.run("app_full_page_rec", request("h8full", 2, "{}")));
        assertEquals("stickyId is empty", error.getMessage());
    }

    @Test
    void similarItemsAreRankedByTheStickyItemsImageEmbedding() throws Exception {
        // The sticky hanger's picture looks like the boho hanger's and the cotton rope hanger's:
        // the exact recall's boho hanger, then the broad recall's cotton rope hanger, outrank the
        // hanger with a jute planter and the jute planter, whose titles are closer to it.
        List<Object> ids = field(data("web_detail_page_rec",
            request("h8embed", 10, "{\"stickyId\":" + STICKY_HANGER + "}")), "tradeItemId");

        // Only the first two places are fixed; the rest of the ten may come in any order.
        assertEquals(List.of(BOHO_HANGER, COTTON_HANGER), ids.subList(0, 2), ids.toString());
    }

    @Test
    void similarItemsServingTheUsersAreaComeFirst() throws Exception {
        // The JSON is written by hand because the request helper takes no userLoc. Area 7 is set,
        // and the cotton hanger must lead.
        List<Object> ids = field(data("web_detail_page_rec", "{\"uid\":\"h8area\",\"rows\":10,\"userLoc\":[7],"
            + "\"params\":{\"stickyId\":" + STICKY_HANGER + "}}"), "tradeItemId");

        assertEquals(COTTON_HANGER, ids.get(0), ids.toString());
    }

    @Test
    void sourceAlbumRecPutsTheAlbumsTopItemsFirst() throws Exception {
        // topItemIds go in as strings of digits, while the rows return ids as Long values.
        List<Object> ids = field(data("source_album_rec", request("h8album", 6,
            "{\"topItemIds\":[\"747826311141080041\",\"747826311141080042\"]}")), "tradeItemId");

        // rows is 6, so the result holds the two top items plus four more.
        assertEquals(6, ids.size());
        // The two top items fill the first two places in either order.
        assertEquals(Set.of(747826311141080041L, 747826311141080042L), Set.copyOf(ids.subList(0, 2)), ids.toString());
    }
}
