// Stand-in used for runs and tests: serves ES 8's POST /{index}/_knn_search on the 7.10 node as an
// exact cosine search over the float array kept in _source (script_score + painless).
package stub.esserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.client.node.NodeClient;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.xcontent.DeprecationHandler;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.action.RestStatusToXContentListener;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Body: {@code {"knn":{"field","query_vector","k","num_candidates"},"_source":..,"filter":..}}.
 * Rewritten into a normal search: script_score over {@code filter} (or match_all), score
 * (1 + cosine) / 2 as ES 8 does, top {@code k} hits; documents without a vector of the query's
 * length (or with a zero vector) are left out. Other body keys pass through as search keys.
 */
public class KnnSearchPlugin extends Plugin implements ActionPlugin {

    /** Score of a document lacking the vector is 0 and min_score drops it; real scores are kept above it. */
    static final String SCRIPT =
            "def v = params._source[params.field];"
            + "if (!(v instanceof List) || v.size() != params.qv.size() || params.qn == 0.0) { return 0.0; }"
            + "double dot = 0.0; double n = 0.0;"
            + "for (int i = 0; i < v.size(); ++i) { double x = v[i]; double y = params.qv[i]; dot += x * y; n += x * x; }"
            + "if (n == 0.0) { return 0.0; }"
            + "return Math.max((1.0 + dot / (Math.sqrt(n) * params.qn)) / 2.0, 1.0e-30);";

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController,
            ClusterSettings clusterSettings, IndexScopedSettings indexScopedSettings,
            SettingsFilter settingsFilter, IndexNameExpressionResolver indexNameExpressionResolver,
            Supplier<DiscoveryNodes> nodesInCluster) {
        return List.of(new KnnSearchHandler());
    }

    static final class KnnSearchHandler extends BaseRestHandler {

        @Override
        public String getName() {
            return "stub_knn_search";
        }

        @Override
        public List<Route> routes() {
            return List.of(new Route(RestRequest.Method.POST, "/{index}/_knn_search"),
                    new Route(RestRequest.Method.GET, "/{index}/_knn_search"));
        }

        @Override
        @SuppressWarnings("unchecked")
        protected RestChannelConsumer prepareRequest(RestRequest request, NodeClient client) throws IOException {
            Map<String, Object> body;
            try (XContentParser parser = request.contentParser()) {
                body = parser.map();
            }
            Object knnValue = body.remove("knn");
            if (!(knnValue instanceof Map)) {
                throw new IllegalArgumentException("[knn] object is required");
            }
            Map<String, Object> knn = (Map<String, Object>) knnValue;
            Object field = knn.get("field");
            Object vector = knn.get("query_vector");
            if (!(field instanceof String) || !(vector instanceof List)) {
                throw new IllegalArgumentException("[knn] needs [field] and [query_vector]");
            }
            List<Double> queryVector = new ArrayList<>();
            double sumSquares = 0;
            for (Object value : (List<Object>) vector) {
                double x = ((Number) value).doubleValue();
                queryVector.add(x);
                sumSquares += x * x;
            }
            // Here k defaults to 10 when it is missing or not a number, whereas ES 8 requires it;
            // num_candidates is never read, because this search scores every matching document
            // exactly instead of searching approximately.
            int k = knn.get("k") instanceof Number ? ((Number) knn.get("k")).intValue() : 10;

            Map<String, Object> params = new HashMap<>();
            params.put("field", field);
            params.put("qv", queryVector);
            // When every query value is 0, qn is 0 and the script returns 0 for every document, so
            // the search gives no hits; ES 8 rejects a zero-magnitude query vector under cosine
            // similarity.
            params.put("qn", Math.sqrt(sumSquares));
            Object filter = body.remove("filter");
            Map<String, Object> scriptScore = new HashMap<>();
            scriptScore.put("query", filter == null ? Map.of("match_all", Map.of())
                    : Map.of("bool", Map.of("filter", filter)));
            scriptScore.put("script", Map.of("lang", "painless", "source", SCRIPT, "params", params));
            // A vector pointing exactly opposite the query scores 1.0e-30 here, where ES 8 would
            // give 0, so it still clears this threshold; documents the script scores as exactly 0
            // are dropped.
            scriptScore.put("min_score", 1.0e-31);
            body.put("query", Map.of("script_score", scriptScore));
            body.put("size", k);

            SearchSourceBuilder source;
            XContentBuilder json = XContentFactory.jsonBuilder().map(body);
            try (XContentParser parser = JsonXContent.jsonXContent.createParser(request.getXContentRegistry(),
                    DeprecationHandler.THROW_UNSUPPORTED_OPERATION, BytesReference.bytes(json).streamInput())) {
                source = SearchSourceBuilder.fromXContent(parser);
            }
            SearchRequest search = new SearchRequest(Strings.splitStringByCommaToArray(request.param("index")))
                    .source(source);
            return channel -> client.search(search, new RestStatusToXContentListener<>(channel));
        }
    }
}
