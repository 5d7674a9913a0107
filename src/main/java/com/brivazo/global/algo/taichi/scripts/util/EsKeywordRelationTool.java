/*
 * Builds Elasticsearch SearchRequest objects for keyword, suggestion, tag and site lookups, one
 * static method per lookup, each aimed at a fixed index name. Every method assembles a query or a
 * suggester, starts paging at offset 0, sets a hit count, sometimes narrows the returned source
 * fields, and hands back the request unsent, so running it and reading the hits or suggestions is
 * the caller's job. The methods share no state and can be called in any order. Most pair a match
 * on the input words with an isValid equal to 1 condition inside a bool query.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.search.suggest.SuggestBuilder;
import org.elasticsearch.search.suggest.SuggestBuilders;
import org.elasticsearch.search.suggest.completion.CompletionSuggestionBuilder;
import org.elasticsearch.search.suggest.term.TermSuggestionBuilder;

public class EsKeywordRelationTool {
    /**
     * Exact-match lookup of the given words in item_word_info. termsQuery on the keyword subfield
     * compares whole unanalysed values, so "Red Shoe" only hits a document stored with exactly
     * that text; the caller-supplied size caps the hits, and a null size throws when it is
     * unboxed.
     */
    public static SearchRequest itemWordInfoQuery(TaichiContext taichiContext, List<String> words, Integer size) {
        QueryBuilder productQueryString = QueryBuilders.termsQuery("word.keyword", words);
        QueryBuilder mustQuery = QueryBuilders.termQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(mustQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        SearchRequest searchRequest = new SearchRequest("item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Completion-suggester request on associativeWord in query_search, returning up to 100
     * distinct suggestions for the typed prefix.
     */
    public static SearchRequest associativeWordQuery(TaichiContext taichiContext, String queryWords, Integer size) {
        String comSearchField = "associativeWord";
        String phraseSearchField = "queryReWrite";
        int recNum = 100;
        // prefix and text both get the raw input, skipDuplicates drops repeated suggestion
        // strings, and the suggestion count is fixed at 100 whatever size the caller passes.
        CompletionSuggestionBuilder comSuggBuilder = SuggestBuilders.completionSuggestion(comSearchField).prefix(queryWords).text(queryWords).skipDuplicates(true).size(recNum);
        SuggestBuilder suggestBuilder = new SuggestBuilder().addSuggestion("comSuggest", comSuggBuilder);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.suggest(suggestBuilder);
        sourceBuilder.from(0);
        // No query is set, so the size here bounds ordinary hits over the whole index, which are
        // separate from the suggestion options.
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(new String[]{phraseSearchField}, null);
        SearchRequest searchRequest = new SearchRequest("query_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Term-suggester request on the title field of item_search: the text is split into terms and
     * each term gets up to 5 spelling-style candidates.
     */
    public static SearchRequest associativeOnlyWordQuery(TaichiContext taichiContext, String queryWords, Integer size) {
        String termSearchField = "title";
        int recNum = 5;
        TermSuggestionBuilder termSuggestion = SuggestBuilders.termSuggestion(termSearchField).text(queryWords).size(recNum);
        SuggestBuilder suggestBuilder = new SuggestBuilder().addSuggestion("termSuggest", termSuggestion);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.suggest(suggestBuilder);
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(new String[]{termSearchField}, null);
        SearchRequest searchRequest = new SearchRequest("item_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Full-text search of titles in rank_search where Operator.AND makes every analysed term of
     * the input required, so "red shoe" only matches titles holding both red and shoe; only id and
     * title come back.
     */
    public static SearchRequest associativeListQuery(TaichiContext taichiContext, String queryWords, Integer size) {
        QueryBuilder matchTitleString = QueryBuilders.matchQuery("title", queryWords).operator(Operator.AND);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(matchTitleString);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        String[] flFields = new String[]{"id", "title"};
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(flFields, null);
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
     * Same completion suggester as associativeWordQuery, run against website_valid_search, with
     * the returned source limited to webName.
     */
    public static SearchRequest associativeWebSiteQuery(TaichiContext taichiContext, String queryWords, Integer size) {
        String comSearchField = "associativeWord";
        String termSearchField = "webName";
        int recNum = 100;
        CompletionSuggestionBuilder comSuggBuilder = SuggestBuilders.completionSuggestion(comSearchField).prefix(queryWords).text(queryWords).skipDuplicates(true).size(recNum);
        SuggestBuilder suggestBuilder = new SuggestBuilder().addSuggestion("comSuggest", comSuggBuilder);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.suggest(suggestBuilder);
        sourceBuilder.from(0);
        sourceBuilder.size(size);
        sourceBuilder.fetchSource(new String[]{termSearchField}, null);
        SearchRequest searchRequest = new SearchRequest("website_valid_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Builds a fixed 200-hit request whose ranked entries exclude both the current words and the
     * given ids. No must clause is present, so documents are only kept or dropped, never ranked by
     * relevance score.
     */
    public static SearchRequest productTagQuery(TaichiContext taichiContext, List<String> filterIds, String queryWords) {
        String searchField = "query";
        String excludeField = "_id";
        // Any document whose analysed query field shares a term with queryWords is excluded by the
        // mustNot below, not merely ranked lower.
        QueryBuilder excludeQuery = QueryBuilders.matchQuery(searchField, queryWords);
        // Exact values on the query.query subfield listed in filterIds are also excluded, so
        // already-seen entries are not returned again.
        QueryBuilder filterCacheQuery = QueryBuilders.termsQuery("query.query", filterIds);
        // The loop fills ids with 1 to 500 (ids[0] = 1, ids[499] = 500), so the terms filter keeps
        // only documents whose rank lies in that set.
        int[] ids = new int[500];
        for (int i=0; i<500; i++) {
            ids[i] = i+1;
        }
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.termsQuery("rank", ids)).mustNot(excludeQuery).mustNot(filterCacheQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(query);
        sourceBuilder.from(0);
        sourceBuilder.size(200);
        sourceBuilder.fetchSource(new String[]{searchField}, null);
        SearchRequest searchRequest = new SearchRequest("hot_words_amz123_filter");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Looks up normalised words of one wordType in item_word_info. The hit budget is five per
     * input word: 3 words give size 15, and an empty list gives size 0 and an empty terms clause,
     * so nothing comes back.
     */
    public static SearchRequest itemWordInfoTagQuery(TaichiContext taichiContext, List<String> queryWordsList, Integer tag) {
        QueryBuilder productQueryString = QueryBuilders.termsQuery("word.keyword_normalize", queryWordsList);
        QueryBuilder typeQuery = QueryBuilders.matchQuery("wordType", tag);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(typeQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(queryWordsList.size() * 5);
        SearchRequest searchRequest = new SearchRequest("item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Same query and five-per-word sizing as itemWordInfoTagQuery; only the index differs,
     * new_item_word_info.
     */
    public static SearchRequest newItemWordInfoTagQuery(TaichiContext taichiContext, List<String> queryWordsList, Integer tag) {
        QueryBuilder productQueryString = QueryBuilders.termsQuery("word.keyword_normalize", queryWordsList);
        QueryBuilder typeQuery = QueryBuilders.matchQuery("wordType", tag);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(typeQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(finalQuery)
                .from(0)
                .size(queryWordsList.size() * 5);
        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Single-string variant: a match query on word.keyword_normalize with the given wordType and
     * isValid equal to 1, capped at the 5 best-scoring hits.
     */
    public static SearchRequest productWordInfoTagQuery(TaichiContext taichiContext, String queryWords, Integer tag) {
        QueryBuilder productQueryString = QueryBuilders.matchQuery("word.keyword_normalize", queryWords);
        QueryBuilder typeQuery = QueryBuilders.matchQuery("wordType", tag);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(typeQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(finalQuery)
                .from(0).size(5);
        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Fetches rows of product_tf_idf_word for one product and a list of words. The size equals the
     * number of words, so 4 words allow 4 hits; if a word matches more than one document,
     * lower-scoring ones beyond that count are cut.
     */
    public static SearchRequest productTfIdfQuery(TaichiContext taichiContext, String product, List<String> wordsList) {
        QueryBuilder productQueryString = QueryBuilders.matchQuery("product", product);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        QueryBuilder wordsQuery = QueryBuilders.termsQuery("word", wordsList);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(wordsQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder()
                .query(finalQuery)
                .from(0).size(wordsList.size());
        SearchRequest searchRequest = new SearchRequest("product_tf_idf_word");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Same normalised-word lookup as newItemWordInfoTagQuery with no wordType condition, so every
     * word type can match, still at five hits per input word.
     */
    public static SearchRequest itemWordInfoSpecialQuery(TaichiContext taichiContext, List<String> queryWordsList) {
        QueryBuilder productQueryString = QueryBuilders.termsQuery("word.keyword_normalize", queryWordsList);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(queryWordsList.size() * 5);
        SearchRequest searchRequest = new SearchRequest("new_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Match on the normalised word with wordType 1 and isValid 1 in query_to_cid, returning the 20
     * best-scoring hits.
     */
    public static SearchRequest queryToCidQuery(TaichiContext taichiContext, String word) {
        QueryBuilder wordQuery = QueryBuilders.matchQuery("word.keyword_normalize", word);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        QueryBuilder cidQuery = QueryBuilders.matchQuery("wordType", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(wordQuery).must(validQuery).must(cidQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(20);
        SearchRequest searchRequest = new SearchRequest("query_to_cid");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Identical to queryToCidQuery on the same query_to_cid index except that wordType must be 2.
     */
    public static SearchRequest queryToMovieQuery(TaichiContext taichiContext, String word) {
        QueryBuilder wordQuery = QueryBuilders.matchQuery("word.keyword_normalize", word);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        QueryBuilder movieQuery = QueryBuilders.matchQuery("wordType", 2);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(wordQuery).must(validQuery).must(movieQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(20);
        SearchRequest searchRequest = new SearchRequest("query_to_cid");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Returns only the single best-scoring query_ner_result document whose normalised queryReWrite
     * matches the word.
     */
    public static SearchRequest queryToNerQuery(TaichiContext taichiContext, String word) {
        QueryBuilder queryReWriteQuery = QueryBuilders.matchQuery("queryReWrite.keyword_normalize", word);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(queryReWriteQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(1);
        SearchRequest searchRequest = new SearchRequest("query_ner_result");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * The field to match is chosen by the caller through text, so any field of query_ner_result
     * can be searched; a field missing from the mapping matches nothing and the request returns no
     * hit.
     */
    public static SearchRequest queryToNerSubQuery(TaichiContext taichiContext, String text, String word) {
        QueryBuilder fieldQuery = QueryBuilders.matchQuery(text, word);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(fieldQuery).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(1);
        SearchRequest searchRequest = new SearchRequest("query_ner_result");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Finds query_search entries whose queryReWrite holds every analysed term of the word, with
     * wordType 1 and isValid 1.
     */
    public static SearchRequest getSuggestQuery(TaichiContext taichiContext, String word) {
        QueryBuilder queryReWriteQuery = QueryBuilders.matchQuery("queryReWrite", word).operator(Operator.AND);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        QueryBuilder typeQuery = QueryBuilders.matchQuery("wordType", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(queryReWriteQuery).must(validQuery).must(typeQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        // With an explicit field sort the hits are ordered by popularity, lowest first, not by
        // relevance score, and the first 20 of that order are returned.
        sourceBuilder.sort("popularity", SortOrder.ASC);
        sourceBuilder.from(0);
        sourceBuilder.size(20);
        SearchRequest searchRequest = new SearchRequest("query_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Looks up normalised words in lemmatization_item_word_info with a hit budget of one per input
     * word, so a word with several matching documents can crowd out others.
     */
    public static SearchRequest itemWordInfoLemmatizationQuery(TaichiContext taichiContext, List<String> queryWordsList) {
        QueryBuilder productQueryString = QueryBuilders.termsQuery("word.keyword_normalize", queryWordsList);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(productQueryString).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(queryWordsList.size());
        SearchRequest searchRequest = new SearchRequest("lemmatization_item_word_info");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Checks which of the given words exist in exist_item_word, returning only the word field and
     * at most one hit per input word. The terms clause targets the plain word field, so matching
     * depends on how that field is mapped.
     */
    public static SearchRequest existItemWordQuery(List<String> allWordsList) {
        String[] flFields = new String[]{"word"};
        QueryBuilder queryString = QueryBuilders.termsQuery("word", allWordsList);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(queryString).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.fetchSource(flFields, null);
        sourceBuilder.from(0);
        sourceBuilder.size(allWordsList.size());
        SearchRequest searchRequest = new SearchRequest("exist_item_word");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Same shape as existItemWordQuery against valid_item_word, also returning cnt for each
     * matched word.
     */
    public static SearchRequest validItemWordQuery(List<String> allWordsList) {
        String[] flFields = new String[]{"word", "cnt"};
        QueryBuilder queryString = QueryBuilders.termsQuery("word", allWordsList);
        QueryBuilder validQuery = QueryBuilders.matchQuery("isValid", 1);
        BoolQueryBuilder finalQuery = QueryBuilders.boolQuery().must(queryString).must(validQuery);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(finalQuery);
        sourceBuilder.fetchSource(flFields, null);
        sourceBuilder.from(0);
        sourceBuilder.size(allWordsList.size());
        SearchRequest searchRequest = new SearchRequest("valid_item_word");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * Exact match of any input word against searchNames in source_search, allowing two hits per
     * word. Unlike most lookups here it has no isValid condition.
     */
    public static SearchRequest siteSearchQuery(TaichiContext taichiContext, List<String> queryWordsList) {
        QueryBuilder searchNamesQuery = QueryBuilders.termsQuery("searchNames", queryWordsList);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        sourceBuilder.query(searchNamesQuery);
        sourceBuilder.from(0);
        sourceBuilder.size(queryWordsList.size() * 2);
        sourceBuilder.fetchSource(new String[]{"showName", "id", "searchNames"}, null);
        SearchRequest searchRequest = new SearchRequest("source_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }
}
