/*
 * Builds Elasticsearch search requests for the rank_search index, one per recommendation mode:
 * random, recently updated, lookup by id, and three sidebar variants seeded by one bullet id. Each
 * method starts a bool query and requires onlineTime at or before the current epoch second and
 * status 0. Every method except getInfoById also narrows type through the withSlog param, then
 * adds clauses specific to its mode, such as category, keyword or tag matches. All six ask for
 * getRows() * 5 hits, and all but sidebarTagsQuery sort by a random script value. Requests are
 * only built here, not executed.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.query.RangeQueryBuilder;
import org.elasticsearch.script.Script;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.ScriptSortBuilder;

/**
 * Es查询工具类,提供Es查询语句做构建功能
 */
public class EsBulletTool {

    /**
     * 随机分发
     * @param taichiContext
     * @param filterItemIds
     * @return
     */
    public static SearchRequest randomTagQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // Seconds since the epoch; onlineTime is compared in the same unit. lte lets an item that
        // goes online in this very second through.
        long nowTime = System.currentTimeMillis() / 1000;

        // 2.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        randomTagQuery.must(rangeQueryBuilder);

        // 3.过滤item
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", filterItemIds);
        // Items already shown, passed in as filterItemIds, are excluded by a must_not on the id
        // field.
        randomTagQuery.mustNot(excludeQuery);

        // 4.限制同三级类目下的才能进行分发
        // 要求三级类目非空且size>0
        if ( taichiParam.getParams().get("sCidList") != null &&
             ((List<String>)taichiParam.getParams().get("sCidList")).size() > 0) {
            // The cast expects the sCidList param to hold a List of strings. The clause is added
            // only when that list has at least one entry, so a missing or empty list leaves the
            // category unrestricted.
            List<String> cidList = (List<String>)taichiParam.getParams().get("sCidList");
            if ( !cidList.isEmpty() ) {
                QueryBuilder tagQuery = QueryBuilders.termsQuery("sCids", cidList);
                // A terms query matches an item whose sCids share any one value with cidList; it
                // does not need all of them.
                randomTagQuery.must(tagQuery);
            }
        }

        // 5.slog轮播和单独分发的开关,默认只展示单独分发
        // 如果需要轮播就把类型开到slog分发
        if ( taichiParam.getParams().get("withSlog") != null &&
                (boolean)taichiParam.getParams().get("withSlog") ) {
            // When withSlog is true, type 0 and type 1 are both allowed. A withSlog value that is
            // present must be a Boolean, because the cast throws ClassCastException for any other
            // type.
            randomTagQuery.must(QueryBuilders.termsQuery("type", Arrays.asList(0, 1)));
        } else {
            // A missing or false withSlog restricts hits to type 0 only.
            randomTagQuery.must(QueryBuilders.termQuery("type", 0));
        }

        // 6.关键词过滤
        if ( taichiParam.getParams().get("wordList") != null) {
            // wordList is optional like sCidList. An empty list adds nothing, while a non-empty
            // one requires at least one shared rank_keywords value.
            List<String> wordList = (List<String>)taichiParam.getParams().get("wordList");
            if ( !wordList.isEmpty() ) {
                randomTagQuery.must(QueryBuilders.termsQuery("rank_keywords", wordList));
            }
        }

        // 7.分发页面要status为0
        randomTagQuery.must(QueryBuilders.termQuery("status", 0));

        // 8.排序规则
        Script script = new Script("Math.random()");
        // Each hit gets a random number as its sort key, so the leading results change on every
        // call instead of following relevance.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // 9.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(randomTagQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id"}, null);

        // The hit count is five times getRows(). With getRows() of 10 the search returns up to 50
        // hits, each with only the id field in _source.
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * 新品分发
     * @param taichiContext
     * @param filterItemIds
     * @return
     */
    public static SearchRequest newTagQuery(TaichiContext taichiContext, List<String> filterItemIds) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder newTagQuery = QueryBuilders.boolQuery();
        // Applies the same filters as randomTagQuery plus a window on the updated field.
        long nowTime = System.currentTimeMillis() / 1000;
        // 86400 seconds per day times 5 gives 432000, so the window covers the last five days. At
        // now = 1000000 the lower bound is 568000.
        long lowTime = nowTime - 86400 * 5;

        // 2.控制建立,更新时间范围
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("updated").lte(nowTime).gte(lowTime);
        // Both bounds are inclusive, so an item updated exactly five days ago still counts.
        // updated is compared in epoch seconds.
        newTagQuery.must(rangeQueryBuilder);

        // 3.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder onlineQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        // Separately from the update window, the item must already be online.
        newTagQuery.must(onlineQueryBuilder);

        // 4.过滤item
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", filterItemIds);
        // Same must_not exclusion of already-shown ids as in randomTagQuery.
        newTagQuery.mustNot(excludeQuery);

        // 5.限制同三级类目下的才能进行分发
        // 要求三级类目非空且size>0
        if ( taichiParam.getParams().get("sCidList") != null &&
            ((List<String>)taichiParam.getParams().get("sCidList")).size() > 0) {
            List<String> cidList = (List<String>)taichiParam.getParams().get("sCidList");
            if ( !cidList.isEmpty() ) {
                QueryBuilder tagQuery = QueryBuilders.termsQuery("sCids", cidList);
                // The category, withSlog and keyword handling here repeats randomTagQuery line for
                // line. A rule changed in one method has to be changed in the other to keep both
                // modes consistent.
                newTagQuery.must(tagQuery);
            }
        }

        // 6.slog轮播和单独分发的开关,默认只展示单独分发
        // 如果需要轮播就把类型开到slog分发
        if ( taichiParam.getParams().get("withSlog") != null &&
                (boolean)taichiParam.getParams().get("withSlog") ) {
            newTagQuery.must(QueryBuilders.termsQuery("type", Arrays.asList(0, 1)));
        } else {
            newTagQuery.must(QueryBuilders.termQuery("type", 0));
        }

        // 7.关键词过滤
        if ( taichiParam.getParams().get("wordList") != null) {
            List<String> wordList = (List<String>)taichiParam.getParams().get("wordList");
            if ( !wordList.isEmpty() ) {
                newTagQuery.must(QueryBuilders.termsQuery("rank_keywords", wordList));
            }
        }

        // 8.分发页面要status为0
        newTagQuery.must(QueryBuilders.termQuery("status", 0));

        // 9.排序规则
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);

        // 10.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(newTagQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id"}, null);

        // The result is up to getRows() * 5 randomly ordered ids, taken from items updated in the
        // last five days.
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * 根据Bullet_id查询详细信息
     * @param taichiContext
     * @param BulletId
     * @return
     */
    public static SearchRequest getInfoById(TaichiContext taichiContext, String BulletId) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder bulletQuery = QueryBuilders.boolQuery();
        // Looks up one bullet by its id field while still requiring it to be online and status 0.
        // No withSlog type filter is applied in this method.
        long nowTime = System.currentTimeMillis() / 1000;

        // 2.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        bulletQuery.must(rangeQueryBuilder);

        // 3.限定id
        QueryBuilder idQuery = QueryBuilders.termQuery("id", BulletId);
        // This is a term query on the id field, so BulletId must equal the stored value exactly.
        bulletQuery.must(idQuery);

        // 9.分发页面要status为0
        bulletQuery.must(QueryBuilders.termQuery("status", 0));
        // 10.排序规则
        Script script = new Script("Math.random()");
        // The random sort and the getRows() * 5 size still apply, even though only documents with
        // this id can match. The source returns rank_keywords and tags for the caller.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);
        // 11.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(bulletQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id", "rank_keywords", "tags"}, null);
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
     * 基于特定关键词的推荐
     * @param taichiContext
     * @return SearchRequest
     */
    public static SearchRequest sidebarKeywordQuery(TaichiContext taichiContext, List<String> filterItemIds, String BulletId, List<String> Keywords) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // Finds other items that share at least one keyword with the seed bullet.
        long nowTime = System.currentTimeMillis() / 1000;

        // 2.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        randomTagQuery.must(rangeQueryBuilder);

        // 3.过滤item
        List<String> arrfilterItemIds = new ArrayList<>(filterItemIds);
        // filterItemIds is copied before BulletId is appended, so the caller's list is left
        // unchanged and the seed item itself is kept out of the results.
        arrfilterItemIds.add(BulletId);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", arrfilterItemIds);
        // The keyword clause that follows is added unconditionally, so each hit must carry at
        // least one value from Keywords in rank_keywords.
        randomTagQuery.mustNot(excludeQuery);

        // 4.关键词过滤
        randomTagQuery.must(QueryBuilders.termsQuery("rank_keywords", Keywords));

        // 5.slog轮播和单独分发的开关,默认只展示单独分发
        // 如果需要轮播就把类型开到slog分发
        if ( taichiParam.getParams().get("withSlog") != null &&
                (boolean)taichiParam.getParams().get("withSlog") ) {
            randomTagQuery.must(QueryBuilders.termsQuery("type", Arrays.asList(0, 1)));
        } else {
            // Same withSlog rule as the feed modes: type 0 only unless withSlog is true.
            randomTagQuery.must(QueryBuilders.termQuery("type", 0));
        }

        // 9.分发页面要status为0
        randomTagQuery.must(QueryBuilders.termQuery("status", 0));

        // 10.排序规则
        Script script = new Script("Math.random()");
        // Random ordering, so repeated calls for the same seed return keyword matches in a
        // different order.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);

        // 11.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(randomTagQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id"}, null);
        // Only ids come back, up to getRows() * 5 of them.
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


    /**
     * 基于标签的weight推荐内容
     * @param taichiContext
     * @return SearchRequest
     */
    public static SearchRequest sidebarTagsQuery(TaichiContext taichiContext, List<String> filterItemIds, String BulletId, List<Integer> tagIds) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // Ranks candidates by which of the seed item's tags they carry.
        long nowTime = System.currentTimeMillis() / 1000;

        // 2.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        randomTagQuery.must(rangeQueryBuilder);

        // 3.过滤item
        List<String> arrfilterItemIds = new ArrayList<>(filterItemIds);
        // As in the other sidebar queries, the seed id joins a copy of the exclusion list.
        arrfilterItemIds.add(BulletId);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", arrfilterItemIds);
        randomTagQuery.mustNot(excludeQuery);

        // 4.遍历tagid, 添加boost, 最多取前10个tag
        tagIds = tagIds.subList(0, Math.min(tagIds.size(), 10));
        // Only the first ten tagIds are kept. The loop gives them boosts of 1, 3, 9, 27 and so on,
        // so the tenth tag weighs 3^9 = 19683.
        Integer num = 1;
        for (Integer tag : tagIds) {

            // Each tag becomes a separate should clause on tags.tagId. An item matching the 1st
            // and 3rd tags gets scores boosted by 1 and 9 from those two clauses.
            randomTagQuery.should(QueryBuilders.matchQuery("tags.tagId", tag).boost(num));
            // boost按3的指数递增
            num = num * 3;
        }
        // At least one tag clause must match, so items with none of the tags are dropped rather
        // than just scored lower.
        randomTagQuery.minimumShouldMatch(1);

        // 5.slog轮播和单独分发的开关,默认只展示单独分发
        // 如果需要轮播就把类型开到slog分发
        if ( taichiParam.getParams().get("withSlog") != null &&
                (boolean)taichiParam.getParams().get("withSlog") ) {
            randomTagQuery.must(QueryBuilders.termsQuery("type", Arrays.asList(0, 1)));
        } else {
            randomTagQuery.must(QueryBuilders.termQuery("type", 0));
        }

        // 9.分发页面要status为0
        randomTagQuery.must(QueryBuilders.termQuery("status", 0));

        // 10.排序规则
        Script script = new Script("Math.random()");
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);

        // 11.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(randomTagQuery)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id", "tags"}, null);
        // No sort is set on this source, so hits come back in relevance-score order, and matches
        // on later tags push items further up. _source carries id and tags.
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }

    /**
     * 基于某一个bullet_id进行扩展推荐
     * @param taichiContext
     * @return SearchRequest
     */
    public static SearchRequest sideBarRandomQuery(TaichiContext taichiContext, List<String> filterItemIds, String BulletId) {
        //请求参数
        TaichiParam taichiParam = taichiContext.getTaichiParam();
        // 1.通过must进行组合
        BoolQueryBuilder randomTagQuery = QueryBuilders.boolQuery();
        // Same as sidebarKeywordQuery without the keyword clause. Any online, status 0 item of the
        // allowed types can match, apart from the seed and the already-shown ones.
        long nowTime = System.currentTimeMillis() / 1000;

        // 2.控制上下线时间,要求上线时间小于当前时间
        RangeQueryBuilder rangeQueryBuilder = QueryBuilders.rangeQuery("onlineTime").lte(nowTime);
        randomTagQuery.must(rangeQueryBuilder);

        // 3.过滤item
        List<String> arrfilterItemIds = new ArrayList<>(filterItemIds);
        // The seed id is appended to a copy of filterItemIds, leaving the caller's list untouched.
        arrfilterItemIds.add(BulletId);
        QueryBuilder excludeQuery = QueryBuilders.termsQuery("id", arrfilterItemIds);
        randomTagQuery.mustNot(excludeQuery);

        // 4.slog轮播和单独分发的开关,默认只展示单独分发
        // 如果需要轮播就把类型开到slog分发
        if ( taichiParam.getParams().get("withSlog") != null &&
                (boolean)taichiParam.getParams().get("withSlog") ) {
            randomTagQuery.must(QueryBuilders.termsQuery("type", Arrays.asList(0, 1)));
        } else {
            randomTagQuery.must(QueryBuilders.termQuery("type", 0));
        }

        // 5.分发页面要status为0
        randomTagQuery.must(QueryBuilders.termQuery("status", 0));

        // 6.排序规则
        Script script = new Script("Math.random()");
        // The random sort alone decides which of the matching items fill the getRows() * 5 slots.
        ScriptSortBuilder sortBuilder = new ScriptSortBuilder(script, ScriptSortBuilder.ScriptSortType.NUMBER);

        // 11.相关字段过滤
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource()
            .query(randomTagQuery)
            .sort(sortBuilder)
            .from(0)
            .size(taichiParam.getRows() * 5)
            .fetchSource(new String[] {"id"}, null);
        // Only the id field is returned for each hit.
        SearchRequest searchRequest = new SearchRequest("rank_search");
        searchRequest.source(sourceBuilder);
        return searchRequest;
    }


}
