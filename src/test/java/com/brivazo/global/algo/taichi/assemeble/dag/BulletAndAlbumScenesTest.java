/*
 * Runs the bullet page, bullet sidebar, album page and album search scenes against the seed data
 * loaded into the search server that EsServerExtension starts, and checks which ids come back.
 * Each test passes a scene name and a request JSON to Scenes.data, then uses Scenes.field to pull
 * one column out of the returned rows, in result order.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivazo.global.algo.taichi.support.EsServerExtension;
import com.brivazo.global.algo.taichi.support.Scenes;
import java.util.HashSet;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EsServerExtension.class)
class BulletAndAlbumScenesTest {

    /**
     * Fixes the page size at 20 rows, so each test passes only a user id and the params object as
     * JSON text.
     */
    private static String request(String uid, String params) {
        return Scenes.request(uid, 20, params);
    }

    @Test
    void bulletPageShowsOnlineBulletsAndSlideshowsOnlyWithSlog() throws Exception {
        // The scene runs twice: once without params and once with withSlog set. The difference
        // between the two id lists shows what the flag adds, here id 90004.
        List<Object> plain = field(data("app_bullet_page", request("bullet-user", "{}")), "id");
        List<Object> withSlog = field(data("app_bullet_page", request("slog-user", "{\"withSlog\":true}")), "id");

        assertTrue(plain.containsAll(List.of(90001, 90002, 90003)), plain.toString());
        assertFalse(plain.contains(90004), "type 1 only with slog");
        assertFalse(plain.contains(90005) || plain.contains(90006), "offline or not yet online");
        assertTrue(withSlog.contains(90004), withSlog.toString());
    }

    @Test
    void bulletSidebarReturnsEachRelatedBulletOnceAndNothingWithoutBulletId() throws Exception {
        // The sidebar is seeded by BulletId, which is read from params.
        List<Object> ids = field(data("app_bullet_sidebar", request("sidebar-user", "{\"BulletId\":90001}")), "id");

        // 90002 shares the seed's tags and keywords and is online, so all three recalls find it
        assertEquals(1, ids.stream().filter(id -> id.equals(90002)).count(), ids.toString());
        // The list and set sizes match only when no id repeats, so the bullets found by several
        // recalls must be merged into one copy each.
        assertEquals(ids.size(), new HashSet<>(ids).size(), ids.toString());
        assertFalse(ids.contains(90001), "not the seed itself");
        // Without a BulletId the scene returns an empty list rather than failing, unlike the album
        // page below.
        assertTrue(data("app_bullet_sidebar", request("sidebar-user", "{}")).isEmpty());
    }

    @Test
    void albumPageRecommendsItemsOfTheAlbumSitesAndNeedsAnAlbum() throws Exception {
        List<Object> items = field(data("AlbumPageRecDag", request("album-user", "{\"album\":90001}")), "tradeItemId");

        // sites 9001 and 9002; the lamp comes from site 9003
        assertTrue(items.containsAll(List.of(747826311141090001L, 747826311141090002L, 747826311141090003L)), items.toString());
        assertFalse(items.contains(747826311141090004L));
        // Scenes.run is used instead of data so the exception thrown by the scene reaches
        // assertThrows; its message is compared exactly.
        Exception error = assertThrows(IllegalArgumentException.class,
            () -> Scenes.run("AlbumPageRecDag", request("album-user", "{}")));
        assertEquals("albumId is empty", error.getMessage());
    }

    @Test
    void searchAlbumReturnsActiveAlbumsOfTheType() throws Exception {
        // type 1 is the only filter sent; ids 90003 to 90005 must all be left out.
        List<Object> ids = field(data("SearchAlbumRecDag", request("search-album-user", "{\"type\":1}")), "id");

        assertTrue(ids.containsAll(List.of(90001, 90002)), ids.toString());
        assertFalse(ids.contains(90003) || ids.contains(90004) || ids.contains(90005), ids.toString());
    }
}
