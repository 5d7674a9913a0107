/*
 * Wraps an Elasticsearch search client with static helpers that send search, multi-search,
 * aggregation, suggestion, term-vector and analyze requests and turn each response into plain
 * lists and maps. Each request type has a blocking form and a CompletableFuture form; both feed
 * the raw response into the same private parse method, so the two forms give the same shape of
 * result. Parsers turn a null response, a non-OK status or a missing section into a new, empty,
 * mutable collection and do not throw, and multi-search results keep one slot per sub-request in
 * request order. Most blocking calls time themselves through esQueryTrace, which reports latency
 * to a monitor tagged by the calling class and method. Two helpers outside this path fetch text
 * embeddings from a remote prediction client, and one reorders items by delivery area.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.component.remote.RemotePredictClient;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictParam;
import com.brivazo.algo.taichi.sdk.entity.Ses3PredictResult;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import com.brivazo.algo.taichi.sdk.monitor.AzureMonitor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.MultiSearchRequest;
import org.elasticsearch.action.search.MultiSearchResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.core.TermVectorsRequest;
import org.elasticsearch.client.core.TermVectorsResponse;
import org.elasticsearch.client.indices.AnalyzeRequest;
import org.elasticsearch.client.indices.AnalyzeResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.suggest.completion.CompletionSuggestion;
import org.elasticsearch.search.suggest.phrase.PhraseSuggestion;
import org.elasticsearch.search.suggest.term.TermSuggestion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless utility class; all members are static and share only the one search client and logger.
 */
public class EsTool {
    private static final Logger log = LoggerFactory.getLogger(EsTool.class);

    /**
     * Obtained once when the class loads and shared by every call, so every helper here talks to
     * the same cluster.
     */
    private static final EsSearchClient esSearchClient = TaichiComponents.getEsSearchClient();

    /**
     * Blocking search that returns the _source map of each top-level hit in response order. It
     * runs esQueryTrace right after the call, so the recorded time covers only the network round
     * trip and not the parsing.
     */
    public static List<Map<String, Object>> search(TaichiContext taichiContext, SearchRequest searchRequest) {
        long startTime = System.currentTimeMillis();
        SearchResponse response = esSearchClient.search(searchRequest);
        esQueryTrace(startTime);
        return parseSearchResult(taichiContext, searchRequest, response);
    }

    /**
     * Blocking search for requests that carry inner hits named "source". It returns those inner
     * hits flattened across all top-level hits, and the top-level documents themselves are not
     * included.
     */
    public static List<Map<String, Object>> collapseSearch(TaichiContext taichiContext, SearchRequest searchRequest) {
        long startTime = System.currentTimeMillis();
        SearchResponse response = esSearchClient.search(searchRequest);
        esQueryTrace(startTime);
        return parseSearchHitsResult(taichiContext, searchRequest, response, "source");
    }

    /**
     * Same as collapseSearch, but reads inner hits under the given name, which must match the
     * inner-hits name set on the request.
     */
    public static List<Map<String, Object>> collapseSearchWithField(TaichiContext taichiContext, SearchRequest searchRequest, String field) {
        long startTime = System.currentTimeMillis();
        SearchResponse response = esSearchClient.search(searchRequest);
        esQueryTrace(startTime);
        return parseSearchHitsResult(taichiContext, searchRequest, response, field);
    }

    /**
     * Non-blocking search. The returned future completes on the client's listener thread with the
     * same list that search would build, and no timing metric is recorded on this path.
     */
    public static CompletableFuture<List<Map<String, Object>>> searchWithCompletableFuture(
            TaichiContext taichiContext, SearchRequest searchRequest) {
        CompletableFuture<List<Map<String, Object>>> completableFuture = new CompletableFuture<>();
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                // Parsing runs inside the callback, so any error it throws is passed to the future
                // instead of being lost on the listener thread.
                try {
                    List<Map<String, Object>> result = parseSearchResult(taichiContext, searchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport or server failure reaches the caller as an exceptional completion,
                // where the blocking form would surface whatever the client's search method does
                // on failure.
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking aggregation search that returns top-level aggregations keyed by name. Unlike
     * search, it records no timing metric.
     */
    public static Map<String, Aggregation> searchAgg(TaichiContext taichiContext, SearchRequest searchRequest) {
        SearchResponse response = esSearchClient.search(searchRequest);
        return parseSearchAggResult(taichiContext, searchRequest, response);
    }

    /**
     * Future form of searchAgg, with parse errors and request failures both completing the future
     * exceptionally.
     */
    public static CompletableFuture<Map<String, Aggregation>> searchAggWithCompletableFuture(
            TaichiContext taichiContext, SearchRequest searchRequest) {
        CompletableFuture<Map<String, Aggregation>> completableFuture = new CompletableFuture<>();
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                try {
                    Map<String, Aggregation> result = parseSearchAggResult(taichiContext, searchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking multi-search returning one hit list per sub-request, in request order. No timing
     * metric is recorded here.
     */
    public static List<List<Map<String, Object>>> msearch(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        MultiSearchResponse response = esSearchClient.msearch(multiSearchRequest);
        return parseMSearchResult(taichiContext, multiSearchRequest, response);
    }

    /**
     * Future form of msearch. A single failed sub-request does not fail the future; it only leaves
     * an empty list in its slot.
     */
    public static CompletableFuture<List<List<Map<String, Object>>>> msearchWithCompletableFuture(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        CompletableFuture<List<List<Map<String, Object>>>> completableFuture = new CompletableFuture<>();
        esSearchClient.msearchAsync(multiSearchRequest, new ActionListener<MultiSearchResponse>() {
            @Override
            public void onResponse(MultiSearchResponse response) {
                try {
                    List<List<Map<String, Object>>> result = parseMSearchResult(
                            taichiContext, multiSearchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking multi-search for aggregations, timed through esQueryTrace. The result holds one
     * aggregation map per sub-request, with an empty map where a sub-request failed.
     */
    public static List<Map<String, Aggregation>> msearchAgg(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        long startTime = System.currentTimeMillis();
        MultiSearchResponse response = esSearchClient.msearch(multiSearchRequest);
        esQueryTrace(startTime);
        return parseMSearchAggResult(taichiContext, multiSearchRequest, response);
    }

    /**
     * Future form of msearchAgg, without the timing metric.
     */
    public static CompletableFuture<List<Map<String, Aggregation>>> msearchAggWithCompletableFuture(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest) {
        CompletableFuture<List<Map<String, Aggregation>>> completableFuture = new CompletableFuture<>();
        esSearchClient.msearchAsync(multiSearchRequest, new ActionListener<MultiSearchResponse>() {
            @Override
            public void onResponse(MultiSearchResponse response) {
                try {
                    List<Map<String, Aggregation>> result = parseMSearchAggResult(
                            taichiContext, multiSearchRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking suggestion search. The request is expected to define a completion suggestion named
     * "comSuggest" and may define a phrase suggestion named "phraseSuggest". Results are maps with
     * "suggestWord" and "highlightWord" keys.
     */
    public static List<Map<String, Object>> searchSuggest(TaichiContext taichiContext,
                                                          SearchRequest searchRequest, String queryWords, int size) {
        long startTime = System.currentTimeMillis();
        SearchResponse response = esSearchClient.search(searchRequest);
        esQueryTrace(startTime);
        return parseSearchSuggestResult(taichiContext, searchRequest, queryWords, size, response);
    }

    /**
     * Blocking term-suggestion search that maps each input term to its first correction. It reads
     * a suggestion named "termSuggest" from the response.
     */
    public static Map<String, String> searchOnlySuggest(TaichiContext taichiContext,
                                                          SearchRequest searchRequest, String queryWords, int size) {
        long startTime = System.currentTimeMillis();
        SearchResponse response = esSearchClient.search(searchRequest);
        esQueryTrace(startTime);
        return searchSuggestResult(taichiContext, searchRequest, queryWords, size, response);
    }

    /**
     * Future form of searchSuggest, using the same parser, so queryWords and size behave
     * identically.
     */
    public static CompletableFuture<List<Map<String, Object>>> searchSuggestWithCompletableFuture(
            TaichiContext taichiContext,SearchRequest searchRequest, String queryWords, int size) {
        CompletableFuture<List<Map<String, Object>>> completableFuture = new CompletableFuture<>();
        esSearchClient.searchAsync(searchRequest, new ActionListener<SearchResponse>() {
            @Override
            public void onResponse(SearchResponse response) {
                try {
                    List<Map<String, Object>> result =
                            parseSearchSuggestResult(taichiContext, searchRequest, queryWords, size, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking term-vectors call that returns the response's per-field term vectors, or an empty
     * list when there are none.
     */
    public static List<TermVectorsResponse.TermVector> termVector(
            TaichiContext taichiContext, TermVectorsRequest termVectorsRequest) {
        long startTime = System.currentTimeMillis();
        TermVectorsResponse termVectorsResponse = esSearchClient.termVectors(termVectorsRequest);
        esQueryTrace(startTime);
        return parseTermVectorResult(taichiContext, termVectorsRequest, termVectorsResponse);
    }

    /**
     * Future form of termVector without timing.
     */
    public static CompletableFuture<List<TermVectorsResponse.TermVector>> termVectorWithCompletableFuture(
            TaichiContext taichiContext, TermVectorsRequest termVectorsRequest) {
        CompletableFuture<List<TermVectorsResponse.TermVector>> completableFuture = new CompletableFuture<>();
        esSearchClient.termVectorsAsync(termVectorsRequest, new ActionListener<TermVectorsResponse>() {
            @Override
            public void onResponse(TermVectorsResponse response) {
                try {
                    List<TermVectorsResponse.TermVector> result =
                            parseTermVectorResult(taichiContext, termVectorsRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Blocking analyze call returning the analyzer's tokens, or an empty list when the response
     * has none.
     */
    public static List<AnalyzeResponse.AnalyzeToken> analyze(
            TaichiContext taichiContext, AnalyzeRequest analyzeRequest) {
        long startTime = System.currentTimeMillis();
        AnalyzeResponse response = esSearchClient.analyze(analyzeRequest);
        esQueryTrace(startTime);
        return parseAnalyzeResult(taichiContext, analyzeRequest, response);
    }

    /**
     * Future form of analyze without timing.
     */
    public static CompletableFuture<List<AnalyzeResponse.AnalyzeToken>> analyzeWithCompletableFuture(
            TaichiContext taichiContext, AnalyzeRequest analyzeRequest) {
        CompletableFuture<List<AnalyzeResponse.AnalyzeToken>> completableFuture = new CompletableFuture<>();
        esSearchClient.analyzeAsync(analyzeRequest, new ActionListener<AnalyzeResponse>() {
            @Override
            public void onResponse(AnalyzeResponse response) {
                try {
                    List<AnalyzeResponse.AnalyzeToken> result =
                            parseAnalyzeResult(taichiContext, analyzeRequest, response);
                    completableFuture.complete(result);
                } catch (Throwable ex) {
                    completableFuture.completeExceptionally(ex);
                }
            }

            @Override
            public void onFailure(Exception e) {
                completableFuture.completeExceptionally(e);
            }
        });
        return completableFuture;
    }

    /**
     * Shared by search, the search future and each successful multi-search item. Its result lines
     * up one-to-one with the top-level hits.
     */
    private static List<Map<String, Object>> parseSearchResult(
            TaichiContext taichiContext, SearchRequest searchRequest, SearchResponse response) {
        if (response == null) {
            return emptyList();
        }

        // Any status other than 200 is logged with the full request and treated as no hits, so
        // callers cannot tell an error from an empty result.
        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyList();
        }

        SearchHits hits = response.getHits();
        // Covers a missing hits section as well as zero hits, so the loop below always has at
        // least one hit.
        if (hits == null || hits.getHits() == null || hits.getHits().length == 0) {
            return emptyList();
        }
        List<Map<String, Object>> result = new ArrayList<>(hits.getHits().length);
        for (SearchHit searchHit: response.getHits().getHits()) {
            result.add(searchHit.getSourceAsMap());
        }
        return result;
    }

    /**
     * The name argument selects one inner-hits group per top-level hit. Example: two top-level
     * hits with 2 and 3 inner hits under name give a list of 5 sources, the first hit's inner hits
     * first.
     */
    private static List<Map<String, Object>> parseSearchHitsResult(
            TaichiContext taichiContext, SearchRequest searchRequest, SearchResponse response, String name) {
        if (response == null) {
            return emptyList();
        }

        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyList();
        }

        SearchHits hits = response.getHits();
        if (hits == null || hits.getHits() == null || hits.getHits().length == 0) {
            return emptyList();
        }

        List<Map<String, Object>> result = new ArrayList<>(hits.getHits().length);
        for (SearchHit searchHit: response.getHits().getHits()) {
          // A top-level hit without any inner hits is skipped and adds nothing to the result.
          Map<String, SearchHits> searchHits = searchHit.getInnerHits();
          if (searchHits == null)
              continue;
          // Each inner hit's _source is added in the order Elasticsearch returned it.
          for (SearchHit subSearchHit : searchHits.get(name).getHits()) {
              result.add(subSearchHit.getSourceAsMap());
          }
        }
        return result;
    }

    /**
     * Returns the live map from the Aggregations object rather than a copy; an absent aggregations
     * section gives an empty map.
     */
    private static Map<String, Aggregation> parseSearchAggResult(TaichiContext taichiContext, SearchRequest searchRequest, SearchResponse response) {
        if (response == null) {
            return emptyMap();
        }

        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyMap();
        }

        Aggregations aggregations = response.getAggregations();
        if (aggregations == null) {
            return emptyMap();
        }

        // Callers look up aggregations by the names they gave them in the request and cast them to
        // the concrete type they built.
        return aggregations.getAsMap();
    }

    /**
     * Walks response items by index and pairs each with the sub-request at the same position, so
     * the failure log can show the request that failed.
     */
    private static List<List<Map<String, Object>>> parseMSearchResult(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest, MultiSearchResponse response) {
        if (response == null) {
            return emptyList();
        }

        List<List<Map<String, Object>>> result = new ArrayList<>(response.getResponses().length);
        // Checked only when the JVM runs with assertions enabled; otherwise the loop trusts that
        // the response has as many items as the request.
        assert multiSearchRequest.requests().size() == response.getResponses().length;
        for (int i = 0; i < response.getResponses().length; ++i) {
            SearchRequest searchRequest = multiSearchRequest.requests().get(i);
            MultiSearchResponse.Item item = response.getResponses()[i];
            // A failed item adds an empty list instead of being dropped, which keeps later results
            // at the same index as their requests.
            if (item.isFailure()) {
                log.error("search failed: [{}] request: [{}]", item.getFailureMessage(), searchRequest);
                result.add(emptyList());
            } else {
                List<Map<String, Object>> oneResult = parseSearchResult(
                        taichiContext, searchRequest, item.getResponse());
                result.add(oneResult);
            }
        }
        return result;
    }

    /**
     * Mirror of parseMSearchResult for aggregations, with one map per sub-request in request
     * order.
     */
    private static List<Map<String, Aggregation>> parseMSearchAggResult(
            TaichiContext taichiContext, MultiSearchRequest multiSearchRequest, MultiSearchResponse response) {
        if (response == null) {
            return emptyList();
        }

        List<Map<String, Aggregation>> result = new ArrayList<>(response.getResponses().length);
        assert multiSearchRequest.requests().size() == response.getResponses().length;
        for (int i = 0; i < response.getResponses().length; ++i) {
            SearchRequest searchRequest = multiSearchRequest.requests().get(i);
            MultiSearchResponse.Item item = response.getResponses()[i];
            if (item.isFailure()) {
                log.error("search failed: [{}] request: [{}]", item.getFailureMessage(), searchRequest);
                // Keeps the slot so that index i in the result always belongs to sub-request i.
                result.add(emptyMap());
            } else {
                Map<String, Aggregation> oneResult = parseSearchAggResult(
                        taichiContext, searchRequest, item.getResponse());
                result.add(oneResult);
            }
        }
        return result;
    }

    /**
     * Builds suggestion rows in two stages. First, every completion option is added with the query
     * text highlighted. Then, only if fewer than size rows exist, phrase-suggestion options are
     * added until size is reached, skipping texts already produced by the completion stage.
     */
    private static List<Map<String, Object>> parseSearchSuggestResult(TaichiContext taichiContext,
                                                                  SearchRequest searchRequest, String queryWords,
                                                                  int size, SearchResponse response) {
        if (response == null) {
            return emptyList();
        }

        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return emptyList();
        }

        // Returns empty when the response has no suggest section or when neither named suggestion
        // carries entries.
        if (response.getSuggest() == null || (response.getSuggest().getSuggestion("comSuggest") == null
                && response.getSuggest().getSuggestion("phraseSuggest") == null) ||
                (response.getSuggest().getSuggestion("comSuggest").getEntries() == null &&
                        response.getSuggest().getSuggestion("phraseSuggest").getEntries() == null) ) {
            return emptyList();
        }

        taichiContext.getTaichiParam();

        // size is only a capacity hint here; the completion stage below adds all options
        // regardless of size.
        List<Map<String, Object>> list = Lists.newArrayListWithExpectedSize(size);
        Map<String, Object> map = null;
        List<String> allWords = new ArrayList<>();

        // Completion results are required. If they exist but have no entries, the method returns
        // empty without looking at the phrase suggestions.
        CompletionSuggestion suggest = response.getSuggest().getSuggestion("comSuggest");
        List<CompletionSuggestion.Entry> suggestEntries = suggest.getEntries();
        if(CollectionUtils.isEmpty(suggestEntries)) {
            return emptyList();
        }
        for(CompletionSuggestion.Entry entry : suggestEntries) {
            List<CompletionSuggestion.Entry.Option> options = entry.getOptions();
            if(CollectionUtils.isEmpty(options)) {
                continue;
            }
            for(CompletionSuggestion.Entry.Option op : options) {
                map = new HashMap<>();
                // The raw option text is remembered before trimming so that the phrase stage can
                // skip duplicates.
                String temp = op.getText().toString();
                allWords.add(temp);
                // Only the first occurrence of the lower-cased query is wrapped, and the
                // case-sensitive match means text holding the query in other casing stays
                // unmarked. Example: queryWords "Red" and option "red dress" give "<em>Red</em>
                // dress", so the tag shows the user's casing while the matched text was lower
                // case.
                String highlightWord = temp.replaceFirst(Pattern.quote(queryWords.toLowerCase()),
                        Matcher.quoteReplacement("<em>" + queryWords + "</em>"));
                map.put("suggestWord", temp.trim());
                map.put("highlightWord", highlightWord.trim());
                list.add(map);
            }
        }

        // The phrase stage only runs to fill up to size rows. Example: size 10 with 7 completion
        // rows leaves room for 3 phrase rows.
        if(list.size() < size) {
            PhraseSuggestion phraseSugg = response.getSuggest().getSuggestion("phraseSuggest");
            if(phraseSugg == null) {
                return list;
            }
            List<PhraseSuggestion.Entry> phraseSuggList = phraseSugg.getEntries();
            if(CollectionUtils.isEmpty(phraseSuggList)) {
                return list;
            }

            // Non-greedy groups match each <em>...</em> span separately, so removing them leaves
            // only the words the phrase suggester did not highlight.
            String pattern = "(<em>)(.*?)(</em>)";
            for(PhraseSuggestion.Entry entry : phraseSuggList) {
                List<PhraseSuggestion.Entry.Option> options = entry.getOptions();
                if(CollectionUtils.isEmpty(options)) {
                    continue;
                }
                for(PhraseSuggestion.Entry.Option op : options) {
                    // Compares the untrimmed phrase text with the untrimmed completion texts, so
                    // only exact matches are skipped.
                    if(allWords.contains(op.getText().toString())) {
                        continue;
                    }

                    String highlightWord = op.getHighlighted().toString();
                    String temp = op.getText().toString();

                    // 去除拼写纠错结果中未高亮且长度不少于10个字符的词
                    String[] highlightWordList = (highlightWord.replaceAll(pattern, "")).split(" ");
                    // Example: highlighted "<em>shoes</em> abcdefghijk" with text "shoes
                    // abcdefghijk" leaves " abcdefghijk" after the <em> spans are removed. Its
                    // 11-character word is cut from both strings, giving "<em>shoes</em>" and
                    // "shoes". String.replace removes every occurrence, including ones inside
                    // other words.
                    for(String word : highlightWordList) {
                        if(word.length() >= 10) {
                            highlightWord = highlightWord.replace(word, "").trim();
                            temp = temp.replace(word, "").trim();
                        }
                    }

                    // When the cleaned text still holds the lower-cased query, the highlight is
                    // rebuilt from the text and every occurrence is wrapped, unlike the single
                    // replacement in the completion stage.
                    if(temp.contains(queryWords.toLowerCase())) {
                        highlightWord = temp.replace(queryWords.toLowerCase(),
                                "<em>" + queryWords + "</em>");
                    }

                    map = new HashMap<>();
                    map.put("suggestWord", temp);
                    map.put("highlightWord", highlightWord);
                    list.add(map);
                    // The break ends only this entry's option loop; the outer loop then moves on
                    // to any later phrase entries.
                    if(list.size() >= size) {
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns a new HashMap from original term to corrected term. Terms whose entry has no options
     * are left out, so an empty map means no corrections rather than an error.
     */
    private static Map<String, String> searchSuggestResult(TaichiContext taichiContext,
                                                                      SearchRequest searchRequest, String queryWords,
                                                                      int size, SearchResponse response) {
        Map<String, String> resultMap = new HashMap<>();
        if (response == null) {
            return resultMap;
        }

        if (!RestStatus.OK.equals(response.status())) {
            log.error("search status: [{}] request: [{}]", response.status(), searchRequest);
            return resultMap;
        }

        // The request must define a term suggestion named "termSuggest" for this lookup to find
        // one.
        TermSuggestion termSugg = response.getSuggest().getSuggestion("termSuggest");
        List<TermSuggestion.Entry> termSuggList = termSugg.getEntries();
        if(CollectionUtils.isEmpty(termSuggList)) {
            return resultMap;
        }

        // Only the first option of each entry is used, which Elasticsearch ranks as the best
        // candidate. If the same original term appears in several entries, the last one wins in
        // the map.
        for(TermSuggestion.Entry entry : termSuggList) {
            List<TermSuggestion.Entry.Option> options = entry.getOptions();
            if(CollectionUtils.isEmpty(options)) {
                continue;
            }
            // 原查询词
            String oriText = entry.getText().toString();
            // 纠错查询词
            TermSuggestion.Entry.Option op = options.get(0);
            String temp = op.getText().toString();
            resultMap.put(oriText, temp);
        }

        return resultMap;
    }

    /**
     * Passes the response's own list through unchanged when present, so callers get the client's
     * list rather than a copy.
     */
    private static List<TermVectorsResponse.TermVector> parseTermVectorResult(
            TaichiContext taichiContext, TermVectorsRequest termVectorsRequest, TermVectorsResponse response) {
        if (response == null) {
            return emptyList();
        }
        List<TermVectorsResponse.TermVector> termVectorsList = response.getTermVectorsList();
        if (termVectorsList == null) {
            return emptyList();
        }
        return termVectorsList;
    }

    /**
     * Same pattern as parseTermVectorResult: the token list is returned as is, or an empty list
     * when the response or its tokens are absent.
     */
    private static List<AnalyzeResponse.AnalyzeToken> parseAnalyzeResult(
            TaichiContext taichiContext, AnalyzeRequest analyzeRequest, AnalyzeResponse response) {
        if (response == null) {
            return emptyList();
        }
        List<AnalyzeResponse.AnalyzeToken> tokens = response.getTokens();
        if (tokens == null) {
            return emptyList();
        }
        return tokens;
    }

    /**
     * Returns a fresh mutable list on every call rather than a shared immutable one, so callers
     * may add to any empty result they receive.
     */
    private static <T> List<T> emptyList() {
        return new ArrayList<>(2);
    }

    /**
     * Map counterpart of emptyList, also a fresh mutable map on every call.
     */
    private static <T> Map<String, T> emptyMap() {
        return new HashMap<>(2);
    }

    /**
     * Returns the low-level client exposed statically by EsSearchClient, for callers that need
     * APIs these helpers do not wrap.
     */
    public static RestHighLevelClient getEsSearchClient() {
        return EsSearchClient.getRestHighLevelClient();
    }

    /**
     * Must be called directly from the public EsTool method being timed, because it reads fixed
     * stack frames to name the metric. Moving the call into another helper would shift those
     * frames and mislabel the metric.
     */
    public static void esQueryTrace(long startTime) {
        long endTime = System.currentTimeMillis();
        // Elapsed wall-clock milliseconds, widened to double because the monitor takes a double
        // value.
        double costTime = endTime - startTime;
        String esMethod = "unknow";
        String operator = "unknow";
        try {
            // Frame 0 is getStackTrace and frame 1 is esQueryTrace itself, so frame 2 is the
            // EsTool method, such as search, and frame 3 is its caller.
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            esMethod = stackTraceElements[2].getMethodName();
            // Keeps only the simple class name of the caller. Example: a.b.MyOperator calling
            // search gives the tag value "MyOperator_search".
            String className = stackTraceElements[3].getClassName();
            String[] temp =  className.split("\\.");
            operator = temp[temp.length - 1];
        } catch (Exception e) {

        }

        // If the stack lookup failed, both parts stay "unknow" and the metric is still sent under
        // "unknow_unknow".
        Map<String, String> tags = buildMetricTags(operator, esMethod);
        log.info("esQueryTrace tags: {}", JSONObject.toJSONString(tags));
        AzureMonitor.getInstance().putValue(MetricBizType.ES, MetricEnums.RT, tags, costTime);
    }

    /**
     * Produces a single tag that joins the calling class and EsTool method with an underscore.
     */
    private static Map<String, String> buildMetricTags(String operator, String esMethod) {
        Map<String, String> tags = new HashMap<>();
        tags.put("operator_esMethod" , operator + "_" + esMethod);
        return tags;
    }


    /**
     * Returns the embedding vector for one text from the remote model. An empty list means no
     * usable response or an exception during the call or parsing.
     */
    public static List<Float> getTxtStringEmb(String query) {
        List<Float> query_embed = new ArrayList<>();
        try {
            RemotePredictClient remotePredictService = TaichiComponents.getRemotePredictClient();
            Ses3PredictParam ses3PredictParam = new Ses3PredictParam();
            ses3PredictParam.setModelName("ses3_weshop_fused_clip_v2");

            JSONObject requestJson = new JSONObject();
            requestJson.put("text", query);
            requestJson.put("dtype", "text");

            ses3PredictParam.setRequest(requestJson);

            // The second argument is passed to the remote client exactly as given here.
            Ses3PredictResult ses3PredictResult = remotePredictService.ses3Predict(ses3PredictParam,500);

            if (null != ses3PredictResult &&
                    null != ses3PredictResult.getResponse() &&
                    !ses3PredictResult.getResponse().isEmpty()) {

                JSONObject response_res = ses3PredictResult.getResponse();
                // The response holds a list of vectors under "text_embed", and a single text reads
                // only the first one.
                JSONArray text_embed = (JSONArray) response_res.get("text_embed");
                JSONArray text_embed_res = (JSONArray) text_embed.get(0);
                for (int j = 0; j < text_embed_res.size(); j++) {
                    // Each number must arrive as a BigDecimal. Any other type throws
                    // ClassCastException, which the catch below turns into a warning, and the
                    // values added before the failure are still returned.
                    BigDecimal num = (BigDecimal) text_embed_res.get(j);
                    query_embed.add(num.floatValue());
                }
            }
        } catch (Exception e) {
            log.warn("query_embed result wrong");
        }

        return query_embed;
    }

    /**
     * Batch form of getTxtStringEmb. It sends the whole list as "text" and returns one float
     * vector per returned row, in response order.
     */
    public static List<List<Float>> getTxtListEmb(List arr) {
        List<List<Float>> query_embed_res = new ArrayList<>();
        try {
            RemotePredictClient remotePredictService = TaichiComponents.getRemotePredictClient();
            Ses3PredictParam ses3PredictParam = new Ses3PredictParam();
            ses3PredictParam.setModelName("ses3_weshop_fused_clip_v2");

            JSONObject requestJson = new JSONObject();
            requestJson.put("text", arr);
            requestJson.put("dtype", "text");

            ses3PredictParam.setRequest(requestJson);

            Ses3PredictResult ses3PredictResult = remotePredictService.ses3Predict(ses3PredictParam,500);

            if (null != ses3PredictResult &&
                    null != ses3PredictResult.getResponse() &&
                    !ses3PredictResult.getResponse().isEmpty()) {

                JSONObject response_res = ses3PredictResult.getResponse();
                JSONArray text_embed = (JSONArray) response_res.get("text_embed");

                // Reads every row rather than just the first, so the outer list has as many
                // vectors as the response returned.
                for(int i=0; i<text_embed.size(); i++) {
                    JSONArray text_embed_res = (JSONArray) text_embed.get(i);

                    List<Float> query_embed = new ArrayList<>();
                    for (int j = 0; j < text_embed_res.size(); j++) {
                        BigDecimal num = (BigDecimal) text_embed_res.get(j);
                        query_embed.add(num.floatValue());
                    }

                    query_embed_res.add(query_embed);
                }
            }
        } catch (Exception e) {
            // A failure partway leaves the vectors completed before it in the result, so the
            // output can be shorter than the input.
            log.warn("query_embed result wrong");
        }

        return query_embed_res;
    }

    /**
     * Stable partition of items. Those whose "logisticsArea" list contains any of the user's areas
     * come first, and all others follow, each group keeping its original order. Example: userAreas
     * [3] with A(areas [1]), B(no areas), C(areas [3]) gives C, A, B.
     */
    public static List<Map<String, Object>> layerItemAreaSort(List<Long> userAreas, List<Map<String, Object>> items) {
        if (CollectionUtils.isEmpty(userAreas)) {
            // With no user areas there is nothing to rank by, so the input list itself is returned
            // unchanged rather than a copy.
            return items;
        }

        List<Map<String, Object>> sortedItemsFirst = new ArrayList<>();
        List<Map<String, Object>> sortedItemsSecond = new ArrayList<>();
        for (Map<String, Object> map : items) {
            // A missing "logisticsArea" key yields an empty list, which sends the item to the
            // second group.
            List<Long> logisticsAreas = (List<Long>) MapUtils.getObject(map, "logisticsArea", new ArrayList<>());
            if (CollectionUtils.isEmpty(logisticsAreas)) {
                sortedItemsSecond.add(map);
                continue;
            }

            // Set as soon as one user area matches, so an item is added to the first group at most
            // once.
            boolean flag = false;
            for (Long userArea : userAreas) {
                if (logisticsAreas.contains(userArea.intValue())) {
                    sortedItemsFirst.add(map);
                    flag = true;
                    break;
                }

            }

            if (!flag) {
                sortedItemsSecond.add(map);
            }
        }

        // Appends the non-matching items after the matching ones and returns the new list; the
        // input list is never modified.
        sortedItemsFirst.addAll(sortedItemsSecond);
        return sortedItemsFirst;
    }
}
