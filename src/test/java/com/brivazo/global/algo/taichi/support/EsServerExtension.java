/*
 * Starts one search server JVM for the whole test run and shares it through the root store of the
 * JUnit extension context. The first test class using the extension starts it, and later classes
 * find it under the same key. start waits for the server's ready line before setting es.hosts, so
 * scenes only see a server that answers. JUnit closes the stored Server when the root context
 * closes, which ends the process.
 */
package com.brivazo.global.algo.taichi.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * Starts the Elasticsearch stand-in (stubs/es-server, built by the test phase) once for the whole
 * test run, on a free port of this machine, loaded with the test documents of
 * src/test/resources/es-data, and points es.hosts at it; it is stopped when all tests are done.
 */
public class EsServerExtension implements BeforeAllCallback {

    @Override
    public void beforeAll(ExtensionContext context) {
        // The root context's GLOBAL store is shared by every test class, and getOrComputeIfAbsent
        // calls start only while no entry exists under "es-server".
        context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
            .getOrComputeIfAbsent("es-server", key -> start(), Server.class);
    }

    /**
     * Because it is a CloseableResource held in the root store, JUnit calls close once, when the
     * whole run ends.
     */
    static final class Server implements ExtensionContext.Store.CloseableResource {
        private final Process process;

        Server(Process process) {
            this.process = process;
        }

        @Override
        public void close() throws InterruptedException {
            // destroy asks the process to exit. If it is still alive after 30 seconds,
            // destroyForcibly kills it.
            process.destroy();
            if (!process.waitFor(30, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }

    private static Server start() {
        try {
            int port;
            // Binding port 0 lets the operating system pick a free port. The socket is closed
            // before the server starts, so the port is free for it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The compiled server classes come first, then the dependency list read from
            // classpath.txt, joined with the platform's path separator.
            String classpath = "stubs/es-server/target/classes" + File.pathSeparator
                + Files.readString(Path.of("stubs/es-server/target/classpath.txt")).trim();
            // Runs the same Java installation as the tests, from java.home. Error output is merged
            // into standard output so one reader sees all of it.
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Xms512m", "-Xmx512m", "-cp", classpath, "-Des.port=" + port, "-Des.root=.", "-Des.sample=true",
                "-Des.data=src/test/resources/es-data", "stub.esserver.EsServer")
                .redirectErrorStream(true).start();
            // Kills the process if the test JVM exits without close being called.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            Path logFile = Files.createTempFile("es-server", ".log");
            PrintWriter log = new PrintWriter(Files.newBufferedWriter(logFile), true);
            String line;
            // Copies output to the temp log until a line starting with "ES READY". readLine
            // returns null if the process ends first.
            while ((line = out.readLine()) != null && !line.startsWith("ES READY")) {
                log.println(line);
            }
            if (line == null) {
                throw new IllegalStateException("the Elasticsearch stand-in stopped before it was ready: see " + logFile);
            }
            // Keeps reading after the ready line so the process never blocks on a full output
            // pipe. Once the server stops, the exception from the closed stream is swallowed.
            Thread drain = new Thread(() -> {
                try {
                    out.lines().forEach(log::println);
                } catch (RuntimeException closed) {
                    // the server was stopped
                }
            });
            // As a daemon, the thread does not keep the test JVM alive.
            drain.setDaemon(true);
            drain.start();
            System.setProperty("es.hosts", "127.0.0.1:" + port);
            return new Server(process);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the Elasticsearch stand-in", e);
        }
    }
}
