// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * Plain HTTP calls.
 */
public final class HttpClientUtil {
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private HttpClientUtil() {
    }

    /**
     * POSTs body as JSON with the given headers (null values left out; a given header replaces the
     * default of the same name) and returns the response body.
     */
    public static String sendPost(String url, Map<String, String> headers, String body) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body));
        if (headers != null) {
            headers.forEach((name, value) -> {
                if (value != null) {
                    request.setHeader(name, value);
                }
            });
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
