/*
 * Checks the filter tag suggestion scenes AppFilterDag, search_filter_tag and
 * search_filter_tag_v2: which tag types come back, which display names, and how price bands are
 * cut. Each row is a map keyed by type, with display for named tags and gt/lt bounds for price
 * rows, which have type 2. The last test calls no scene. It builds the two filter DAG classes
 * directly and reads one node's predecessors from the builder, so it checks node order rather than
 * results.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import static com.brivazo.global.algo.taichi.support.Scenes.data;
import static com.brivazo.global.algo.taichi.support.Scenes.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.support.EsServerExtension;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EsServerExtension.class)
class FilterTagScenesTest {

    /**
     * The two-word query shared by most tests, so their results differ by scene only.
     */
    private static final String QUERY = "{\"queryWords\":\"teal kaftan\"}";
    // Only the 100 Lunaria kaftans: 35 at 12000, 15 at 26000, 20 at 41000, 22 at 55000, 8 at 70000.
    private static final String LUNARIA_QUERY = "{\"queryWords\":\"teal kaftan\",\"tagList\":[{\"type\":1,\"display\":\"Lunaria\"}]}";

    private static List<Map<String, Object>> suggest(String scene, String params) throws Exception {
        // Every suggestion request uses the same user and 30 rows. params is spliced in as raw
        // text, so it must itself be a JSON object.
        return data(scene, "{\"uid\":\"filter-user\",\"rows\":30,\"params\":" + params + "}");
    }

    /**
     * Keeps only the distinct type values, so a test can compare the set of tag types regardless
     * of order or count.
     */
    private static Set<Object> types(List<Map<String, Object>> rows) {
        return new HashSet<>(field(rows, "type"));
    }

    private static List<Object> displays(List<Map<String, Object>> rows, int type) {
        // type is an int, so it is boxed to Integer and only matches rows whose type is held as an
        // Integer.
        return rows.stream().filter(row -> row.get("type").equals(type)).map(row -> row.get("display")).collect(Collectors.toList());
    }

    private static List<List<Double>> priceRanges(List<Map<String, Object>> rows) {
        // Reads gt and lt through Number, so integer and decimal bounds compare alike as doubles,
        // for example 10000 becomes 10000.0. The order of the rows is kept, so the assertions also
        // check the order of the bands.
        return rows.stream().filter(row -> row.get("type").equals(2))
            .map(row -> List.of(((Number) row.get("gt")).doubleValue(), ((Number) row.get("lt")).doubleValue()))
            .collect(Collectors.toList());
    }

    @Test
    void appFilterDagRunByClassNameSuggestsEveryTagTypeAndEachAttributeOnce() throws Exception {
        List<Map<String, Object>> rows = suggest("AppFilterDag", QUERY);
        List<Object> attributes = displays(rows, 5);

        // All five tag types must appear for AppFilterDag; the v2 scene returns a smaller set for
        // the same query.
        assertEquals(Set.of(1, 2, 3, 4, 5), types(rows));
        // Linen: a tag of the category found in the titles; Maxi: only on the teal "maxi kaftan"
        // items, which the attribute word "teal" brings in.
        assertTrue(attributes.containsAll(List.of("Silk", "Floral", "Linen", "Maxi")), attributes.toString());
        // A repeated attribute name would make the set smaller than the list.
        assertEquals(new HashSet<>(attributes).size(), attributes.size(), attributes.toString());
    }

    @Test
    void searchFilterTagSuggestsEveryTagType() throws Exception {
        List<Map<String, Object>> rows = suggest("search_filter_tag", QUERY);

        // The same five types come back from search_filter_tag.
        assertEquals(Set.of(1, 2, 3, 4, 5), types(rows));
        assertTrue(displays(rows, 1).contains("Lunaria"));
        // Three kaftans carry the attribute "hand  made".
        assertTrue(displays(rows, 5).contains("Hand  Made"));
    }

    @Test
    void searchFilterTagV2SuggestsSourcesBrandPricesAttributesAndLongerQueries() throws Exception {
        List<Map<String, Object>> rows = suggest("search_filter_tag_v2", QUERY);

        // The v2 scene returns no type 4 rows for this query. Its longer-query rows carry a
        // position, and Map.equals compares every key, so a row with an extra field would not
        // match.
        assertEquals(Set.of(1, 2, 3, 5), types(rows));
        assertTrue(rows.contains(Map.of("type", 5, "display", "midi", "position", 1)), rows.toString());
        assertTrue(rows.contains(Map.of("type", 5, "display", "long", "position", 0)), rows.toString());
    }

    @Test
    void searchFilterTagV2WithNoWordsSuggestsTheSitesBrandPricesAndProductWordsOnlyForASource() throws Exception {
        List<Map<String, Object>> rows = suggest("search_filter_tag_v2", "{\"queryWords\":\"\",\"source\":60001}");

        // With a source and no words, only types 1, 2 and 5 come back, and the only brand is that
        // site's.
        assertEquals(Set.of(1, 2, 5), types(rows));
        assertEquals(List.of("Lunaria"), displays(rows, 1));
        assertTrue(rows.contains(Map.of("type", 5, "display", "kaftan", "position", 1)), rows.toString());
        // Empty words and no source give an empty list, not an error.
        assertEquals(List.of(), suggest("search_filter_tag_v2", "{\"queryWords\":\"\"}"));
    }

    @Test
    void priceEdgesRoundToTheWholeSliceWhenNoBandIsNarrowerThanIt() throws Exception {
        // Ranges are compared in order as [gt, lt] pairs. Both scenes see the same Lunaria items
        // yet cut them differently: the second band ends at 30000 in AppFilterDag and at 40000 in
        // v2.
        assertEquals(List.of(List.of(0.0, 10000.0), List.of(10000.0, 30000.0), List.of(30000.0, 40000.0)),
            priceRanges(suggest("AppFilterDag", LUNARIA_QUERY)));
        assertEquals(List.of(List.of(0.0, 10000.0), List.of(10000.0, 40000.0), List.of(40000.0, 60000.0)),
            priceRanges(suggest("search_filter_tag_v2", LUNARIA_QUERY)));
    }

    @Test
    void aSiteNamedInTheQueryRecallsItsItems() throws Exception {
        // The Verano items have not been updated lately, so only the site's own recall finds them.
        List<Map<String, Object>> rows = suggest("AppFilterDag", "{\"queryWords\":\"verano\"}");

        // The whole list is compared, so the site row must come before the brand row, with no
        // other rows. source must be held as a Long and itemCnt as an Integer for Map.equals to
        // match.
        assertEquals(List.of(Map.of("type", 3, "source", 60003L, "itemCnt", 2), Map.of("type", 1, "display", "Verano", "itemCnt", 2)), rows);
    }

    @Test
    void websiteExtractionWaitsForTheWordListsItReads() {
        // Both filter DAG classes must keep the dependency, so the check runs for each.
        for (AbstractDag dag : List.of(new AppFilterDag(), new AppFilterDagV1())) {
            DefaultDagBuilder<TaichiContext, TaichiResult> builder = new DefaultDagBuilder<>();
            // doBuild only fills the builder with nodes and edges; nothing is executed and no
            // server is queried.
            dag.doBuild(new DagContext<>(), builder);
            NormalDagNode<TaichiContext, TaichiResult> website = dag.getNodes().stream()
                .filter(node -> node.getName().equals("网站提取")).findFirst().orElseThrow();
            List<String> before = builder.getPredecessors(website).stream().map(NormalDagNode::getName).collect(Collectors.toList());

            // containsAll lets the node have further predecessors; only these three word-list
            // nodes are required.
            assertTrue(before.containsAll(List.of("query品牌词提取", "query产品词提取", "query去重词提取")), dag.getClass().getSimpleName() + before);
        }
    }
}
