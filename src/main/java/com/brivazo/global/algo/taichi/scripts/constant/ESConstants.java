/*
 * Holds string constants for index names plus one document field name, so callers share one
 * spelling of each. The class has no state or behaviour. Because these are compile-time constant
 * strings, Java copies their values into every class that uses them, so any class that reads a
 * changed value must be recompiled.
 */
package com.brivazo.global.algo.taichi.scripts.constant;

public class ESConstants {

    /**
     * The constant name and its string value often differ, as here, so search for the value when
     * tracing which index a query hits.
     */
    public static final String INDEX_SITE_SEARCH = "source_search";

    public static final String INDEX_ITEM_WORD_SEARCH = "item_word_info";

    public static final String INDEX_NEW_ITEM_WORD_SEARCH = "new_item_word_info";

    public static final String INDEX_PRODUCT_TF_IDF_SEARCH = "product_tf_idf_word";

    public static final String INDEX_QUERY_TO_CID = "query_to_cid";

    public static final String INDEX_QUERY_NER_RESULT = "query_ner_result";

    public static final String INDEX_LEMMA_ITEM_WORD_SEARCH = "lemmatization_item_word_info";

    public static final String INDEX_EXIST_ITEM_WORD_SEARCH = "exist_item_word";

    public static final String INDEX_VALID_ITEM_WORD_SEARCH = "valid_item_word";

    public static final String INDEX_ITEM_SEARCH = "item_search";

    /**
     * This is the only constant naming a field rather than an index, and its value is
     * origin_title, not the name's wording.
     */
    public static final String FIELD_ALGO_TITLE = "origin_title";

    /**
     * The plain and feed variants are separate indexes, so a change to one value leaves the other
     * in place.
     */
    public static final String INDEX_ITEM_LIST_SEARCH = "item_list";
    public static final String INDEX_ITEM_LIST_FEED_SEARCH = "item_list_feed";

    /**
     * The value is the short string ups, which will not turn up in a search for the constant name.
     */
    public static final String INDEX_USER_BEHAVIOR_SEARCH = "ups";

    public static final String INDEX_THESAURUS_SEARCH = "thesaurus";

    /**
     * The keyword relation constant points at query_search, which is easy to confuse with the
     * query_to_cid and query_ner_result values above.
     */
    public static final String INDEX_KEYWORD_RELATION_SEARCH = "query_search";

    public static final String INDEX_WEBSITE_RELATION_SEARCH = "website_valid_search";

    public static final String INDEX_CATEGORY_SEARCH = "category_search";

    public static final String INDEX_ALBUM_SEARCH = "album_search";

    public static final String INDEX_RANK_SEARCH = "rank_search";

    public static final String INDEX_SOURCE_SITE_AUDIT_SEARCH = "source_site_audit_search";

    public static final String INDEX_HOT_WORDS = "hot_words_amz123_filter";

    public static final String INDEX_RANK_HOT_WORDS = "rank_hot_search";

    public static final String INDEX_USER_PIN = "user_pin_search";
}
