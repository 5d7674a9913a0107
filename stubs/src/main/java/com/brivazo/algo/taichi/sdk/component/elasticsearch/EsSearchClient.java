// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.elasticsearch;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import stub.runner.Settings;

/**
 * Elasticsearch calls through one RestHighLevelClient on the hosts of the setting es.hosts
 * (host:port, comma separated; default 127.0.0.1:9200), with the optional Authorization header
 * value es.basicAuth. I/O failures come back unchecked.
 */
public class EsSearchClient {
    private static RestHighLevelClient client;

    public static List<String> getEsHosts() {
        return Arrays.asList(Settings.get("es.hosts", "127.0.0.1:9200").split(","));
    }

    public static String getEsBasicAuth() {
        return Settings.get("es.basicAuth", null);
    }

    public static synchronized RestHighLevelClient getRestHighLevelClient() {
        if (client == null) {
            HttpHost[] hosts = getEsHosts().stream().map(h -> HttpHost.create("http://" + h.trim())).toArray(HttpHost[]::new);
            RestClientBuilder builder = RestClient.builder(hosts);
            if (getEsBasicAuth() != null) {
                builder.setDefaultHeaders(new Header[] {new BasicHeader(HttpHeaders.AUTHORIZATION, getEsBasicAuth())});
            }
            client = new RestHighLevelClient(builder);
        }
        return client;
    }

    public SearchResponse search(SearchRequest request) {
        try {
            return getRestHighLevelClient().search(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void searchAsync(SearchRequest request, ActionListener<SearchResponse> listener) {
        getRestHighLevelClient().searchAsync(request, RequestOptions.DEFAULT, listener);
    }

    public MultiSearchResponse msearch(MultiSearchRequest request) {
        try {
            return getRestHighLevelClient().msearch(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void msearchAsync(MultiSearchRequest request, ActionListener<MultiSearchResponse> listener) {
        getRestHighLevelClient().msearchAsync(request, RequestOptions.DEFAULT, listener);
    }

    public TermVectorsResponse termVectors(TermVectorsRequest request) {
        try {
            return getRestHighLevelClient().termvectors(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void termVectorsAsync(TermVectorsRequest request, ActionListener<TermVectorsResponse> listener) {
        getRestHighLevelClient().termvectorsAsync(request, RequestOptions.DEFAULT, listener);
    }

    public AnalyzeResponse analyze(AnalyzeRequest request) {
        try {
            return getRestHighLevelClient().indices().analyze(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void analyzeAsync(AnalyzeRequest request, ActionListener<AnalyzeResponse> listener) {
        getRestHighLevelClient().indices().analyzeAsync(request, RequestOptions.DEFAULT, listener);
    }
}
