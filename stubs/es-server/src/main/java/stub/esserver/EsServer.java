// Stand-in used for runs and tests: starts one real Elasticsearch 7.10.2 node (codelibs cluster
// runner) on 127.0.0.1, creates the project's indices and optionally loads sample documents.
package stub.esserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codelibs.elasticsearch.runner.ElasticsearchClusterRunner;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.common.xcontent.XContentType;
import org.elasticsearch.common.xcontent.json.JsonXContent;

/**
 * Start: {@code java -cp target/classes:$(cat target/classpath.txt) stub.esserver.EsServer}.
 * System properties: es.port (9200), es.root (repo root), es.sample (false), es.data (the folder of
 * the sample documents, relative to the root; stubs/es-server/data).
 * Prints {@code ES READY <port>} on stdout when usable; all logging goes to stderr.
 */
public final class EsServer {

    /** The process's stderr, saved before Elasticsearch's logging takes over System.out/err. */
    private static final PrintStream ERR = System.err;

    private EsServer() {
    }

    public static void main(String[] args) {
        try {
            run();
        } catch (Throwable t) {
            t.printStackTrace(ERR);
            System.exit(1); // node threads would otherwise keep a half-started JVM alive
        }
    }

    private static void run() throws Exception {
        // Must be set before any Elasticsearch class initialises (Build reads it once): the 7.17
        // high-level client refuses a 7.x server whose build_flavor is not "default".
        System.setProperty("es.distribution.flavor", "default");
        // What the ES launcher would pass via jvm.options.
        setIfAbsent("io.netty.noUnsafe", "true");
        setIfAbsent("io.netty.noKeySetOptimization", "true");
        setIfAbsent("io.netty.recycler.maxCapacityPerThread", "0");
        setIfAbsent("io.netty.allocator.numDirectArenas", "0");
        setIfAbsent("log4j2.disable.jmx", "true");
        setIfAbsent("log4j.shutdownHookEnabled", "false");

        PrintStream out = System.out;
        System.setOut(ERR); // keep stdout for the readiness line only

        long t0 = System.nanoTime();
        int port = Integer.parseInt(System.getProperty("es.port", "9200"));
        Path root = findRoot();
        Path base = Files.createTempDirectory("stub-es-");

        ElasticsearchClusterRunner runner = new ElasticsearchClusterRunner();
        runner.setMaxHttpPort(-1); // use exactly es.port, do not probe for another one
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                runner.close();
            } catch (IOException | RuntimeException e) {
                ERR.println("es-server: close failed: " + e);
            }
            runner.clean();
        }));
        runner.onBuild((number, settings) -> settings
                .put("http.port", port)
                .put("network.host", "127.0.0.1")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put("indices.breaker.total.use_real_memory", false)
                .put("node.processors", Math.min(4, Runtime.getRuntime().availableProcessors()))
                .put("indices.memory.index_buffer_size", "16mb"));
        runner.build(ElasticsearchClusterRunner.newConfigs()
                .basePath(base.toString())
                .numOfNode(1)
                .baseHttpPort(port - 1) // the runner adds the node number (1)
                .clusterName("stub-es")
                .useLogger() // the runner's own messages go to log4j (stderr), not to stdout
                .pluginTypes(KnnSearchPlugin.class.getName()));
        runner.ensureYellow();

        createIndices(runner, root.resolve("src/main/resources/es"));
        if (Boolean.getBoolean("es.sample")) {
            loadSamples(runner, root.resolve(System.getProperty("es.data", "stubs/es-server/data")));
        }
        runner.ensureYellow();
        runner.refresh();

        ERR.printf("es-server: started in %d ms (root %s, data %s)%n",
                (System.nanoTime() - t0) / 1_000_000, root.toAbsolutePath(), base);
        out.println("ES READY " + port);
        out.flush();

        CountDownLatch stop = new CountDownLatch(1);
        if (stdinIsPipe()) {
            Thread watcher = new Thread(() -> {
                try (InputStream in = System.in) {
                    while (in.read() >= 0) {
                        // drain until the parent closes the pipe
                    }
                } catch (IOException ignored) {
                    // treat as closed
                }
                stop.countDown();
            }, "stdin-watcher");
            watcher.setDaemon(true);
            watcher.start();
        }
        stop.await();
        System.exit(0); // runs the shutdown hook
    }

    private static void setIfAbsent(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    private static Path findRoot() {
        String prop = System.getProperty("es.root");
        if (prop != null && !prop.isEmpty()) {
            return Paths.get(prop);
        }
        Path cwd = Paths.get("").toAbsolutePath();
        if (Files.isDirectory(cwd.resolve("src/main/resources/es"))) {
            return cwd;
        }
        Path up = cwd.resolve("../..").normalize();
        return Files.isDirectory(up.resolve("src/main/resources/es")) ? up : cwd;
    }

    private static boolean stdinIsPipe() {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/0")).toString().startsWith("pipe:");
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            return false;
        }
    }

    /** One index per {@code <name>.json}; the file is the create-index body (settings, mappings, aliases). */
    @SuppressWarnings("unchecked")
    private static void createIndices(ElasticsearchClusterRunner runner, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            ERR.println("es-server: no mapping directory " + dir.toAbsolutePath() + ", no index created");
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                Map<String, Object> body = XContentHelper.convertToMap(JsonXContent.jsonXContent,
                        Files.readString(file, StandardCharsets.UTF_8), false);
                Settings.Builder settings = Settings.builder();
                if (body.get("settings") instanceof Map) {
                    settings.loadFromMap((Map<String, Object>) body.get("settings"));
                }
                settings.normalizePrefix("index.");
                if (settings.get("index.number_of_shards") == null) {
                    settings.put("index.number_of_shards", 1);
                }
                // Missing counts become 1 shard and 0 replicas. Elasticsearch 7 defaults replicas
                // to 1, which could never be assigned on this single node and would keep the index
                // yellow.
                if (settings.get("index.number_of_replicas") == null) {
                    settings.put("index.number_of_replicas", 0);
                }
                CreateIndexRequest request = new CreateIndexRequest(name).settings(settings);
                if (body.get("mappings") instanceof Map) {
                    request.mapping("_doc", (Map<String, Object>) body.get("mappings"));
                }
                if (body.get("aliases") instanceof Map) {
                    request.aliases((Map<String, ?>) body.get("aliases"));
                }
                runner.admin().indices().create(request).actionGet();
                ERR.println("es-server: created index " + name);
            }
        }
    }

    /** A time relative to the load, e.g. "now-2h in ms" or "now-3d in s" (units s, m, h, d). */
    private static final Pattern RELATIVE_TIME = Pattern.compile("now(?:-(\\d+)([smhd]))? in (ms|s)");
    private static final Map<String, Long> UNIT_MS = Map.of("s", 1_000L, "m", 60_000L, "h", 3_600_000L, "d", 86_400_000L);

    /**
     * Replaces each top-level value written as a relative time by that epoch time, so that sample
     * behaviour (clicks, saves) stays as recent as written whenever the node starts.
     */
    private static boolean stampRelativeTimes(Map<String, Object> doc) {
        long now = System.currentTimeMillis();
        boolean stamped = false;
        for (Map.Entry<String, Object> field : doc.entrySet()) {
            if (!(field.getValue() instanceof String)) {
                continue;
            }
            Matcher time = RELATIVE_TIME.matcher((String) field.getValue());
            if (time.matches()) {
                // Elasticsearch would store such a string as text; here it becomes a number. For
                // example, "now-2h in s" gives (now - 7,200,000) / 1000 epoch seconds, and "now in
                // ms" gives now itself.
                long ago = time.group(1) == null ? 0 : Long.parseLong(time.group(1)) * UNIT_MS.get(time.group(2));
                field.setValue("ms".equals(time.group(3)) ? now - ago : (now - ago) / 1000);
                stamped = true;
            }
        }
        return stamped;
    }

    /**
     * {@code <index>.ndjson}: one document per line; _id from tradeItemId, else id, else generated.
     * Relative times (see {@link #RELATIVE_TIME}) are stamped at load.
     */
    private static void loadSamples(ElasticsearchClusterRunner runner, Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            ERR.println("es-server: no sample directory " + dir.toAbsolutePath());
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.ndjson")) {
            for (Path file : files) {
                String index = file.getFileName().toString().replaceFirst("\\.ndjson$", "");
                BulkRequest bulk = new BulkRequest();
                List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                for (String line : lines) {
                    if (line.isBlank()) {
                        continue;
                    }
                    Map<String, Object> doc = XContentHelper.convertToMap(JsonXContent.jsonXContent, line, false);
                    // Elasticsearch never takes _id from a source field; here tradeItemId, else
                    // id, is used, so loading the same line twice replaces one document rather
                    // than adding two.
                    Object id = doc.get("tradeItemId") != null ? doc.get("tradeItemId") : doc.get("id");
                    IndexRequest request = stampRelativeTimes(doc) ? new IndexRequest(index).source(doc)
                            : new IndexRequest(index).source(line, XContentType.JSON);
                    if (id != null) {
                        request.id(String.valueOf(id));
                    }
                    bulk.add(request);
                }
                if (bulk.numberOfActions() == 0) {
                    continue;
                }
                BulkResponse response = runner.client().bulk(bulk).actionGet();
                if (response.hasFailures()) {
                    throw new IllegalStateException("bulk load of " + file + " failed: " + response.buildFailureMessage());
                }
                ERR.println("es-server: loaded " + bulk.numberOfActions() + " documents into " + index);
            }
        }
    }
}
