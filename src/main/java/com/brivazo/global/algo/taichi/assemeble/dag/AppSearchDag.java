/*
 * Assembles the execution graph for the "app_search" scene. doBuild wraps twenty-six operators
 * into named nodes with $() and then declares ordering edges with dagBuilder.addDependency, where
 * each call places its first node before its second. Two nodes have no predecessors: node 1, built
 * from the inherited searchFilterReadOperator(), and node 2, the query preprocessing operator.
 * Node 2 fans out to six query-analysis nodes, which converge on node 9. Thirteen recall nodes (10
 * to 22) each wait on node 9 and node 1, all of them converge on merge node 23, and a strict chain
 * 24, 25, 26 follows.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSearchOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchQueryEmb;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchCidMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchExactMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchKNNImageMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchKNNTitleMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchMovieMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchNerDropMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchOthersMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductContainEndMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchProductEndMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchRandomPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchSameCidFullyMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchWebSiteProductMatchPolicy;

/**
 * Binds this graph to the scene key "app_search"; the sibling AppSearchTestDag carries
 * "app_search_test", which is how the two graphs are told apart.
 */
@TaiChiTargetScene(scene = "app_search", desc = "app_search auto generate")
public class AppSearchDag extends AbstractDag {

    /**
     * dagContext is never read here and only dagBuilder is used, so the graph shape is the same
     * whatever context is passed in.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {

        // All nodes are created first and wired afterwards. The numbers in the variable names only
        // label the nodes; execution order comes solely from the addDependency calls below. Node 1
        // uses an operator obtained from an inherited helper rather than one constructed here.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_1 = $("缓存读取",this.searchFilterReadOperator());
        // The preprocessing operator receives "preResultMap" plus three null arguments;
        // AppSearchTestDag builds it the same way, so a change to this constructor affects both
        // graphs.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_2 = $("query预处理",new QueryPreProcessOperator("preResultMap",null,null,null));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_3 = $("query品牌词提取",new SearchBrandQuery("brandWordsList"));
        // Unlike the other extractors, SearchProductQuery is given three keys: "productWordsList",
        // "productAllList" and "sameProductMapRes".
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_4 = $("query产品词提取",new SearchProductQuery("productWordsList","productAllList","sameProductMapRes"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_5 = $("query停用词提取",new SearchOthersQuery("othersWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_6 = $("query去重词提取",new SearchDistinctQuery("distinctWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_7 = $("网站提取",new SearchWebsiteQuery("sourceIdList","sourceQuery"));
        // Node 8 depends only on node 2, so it is not ordered after the word-extraction nodes. It
        // feeds the two KNN recall nodes (20, 21) and merge node 23 directly, without going
        // through node 9.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_8 = $("query向量生成",new SearchQueryEmb("queryEmb"));
        // Node 9 is the join point of query analysis: it waits on nodes 3, 4, 5, 6 and 7, but not
        // on node 8.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_9 = $("qr合并",new MixQueryReWriteOperator("QRMap"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_10 = $("query和题目高度匹配",new SearchExactMatchPolicy("exactMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_11 = $("query产品词和网站匹配",new SearchWebSiteProductMatchPolicy("sourceProductMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_12 = $("query和电影匹配",new SearchMovieMatchPolicy("movieMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_13 = $("特殊类目完全匹配品牌词和产品词和属性词与题目全部匹配",new SearchCidMatchPolicy("cidMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_14 = $("品牌词产品词其他词完全匹配",new SearchOthersMatchPolicy("othersMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_15 = $("产品词结尾全匹配并且产品词包含",new SearchProductContainEndMatchPolicy("containEndMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_16 = $("产品词同类目扩展匹配且query全匹配",new SearchSameCidFullyMatchPolicy("sameCidFullyMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_17 = $("产品词结尾完全匹配属性词品牌词弱匹配",new SearchProductEndMatchPolicy("productEndMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_18 = $("query和title完全匹配",new SearchFullyMatchPolicy("fullyMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_19 = $("根据ner做丢词的扩招回",new SearchNerDropMatchPolicy("nerMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_20 = $("knn图像召回",new SearchKNNImageMatchPolicy("knnImageMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_21 = $("knn文本召回",new SearchKNNTitleMatchPolicy("knnTitleMatchData"));
        // Node 22 is wired exactly like the text-based recall nodes, after nodes 9 and 1, with no
        // extra input.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_22 = $("无搜索词随机出",new SearchRandomPolicy("randomData"));
        // Node 23 is the single fan-in for all thirteen recall outputs plus node 8. A new recall
        // node needs an edge into node 23; without one, its output is not ordered before the
        // merge.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_23 = $("搜索结果合并",new MixSearchOperator("finalOutField"));
        // Nodes 24 to 26 use inherited operators and form a linear tail, so node 26
        // (searchFilterWriteOperator) runs only after nodes 24 and 25 finish.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_24 = $("结果格式化",this.commonResultOperator());
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_25 = $("ACM 打点",this.tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_26 = $("缓存写回",this.searchFilterWriteOperator());

        // Node 2 is the only predecessor of nodes 3, 4, 5, 6 and 8, and one of four predecessors
        // of node 7.
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_3);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_4);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_6);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_5);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_8);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_7);
        // Node 7 also waits on nodes 4, 3 and 6, but not on node 5. Its operator therefore runs
        // after the product, brand and distinct-word extractors, but is not ordered relative to
        // node 5.
        dagBuilder.addDependency(scriptDagNode_4,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_3,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_6,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_3,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_4,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_5,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_6,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_7,scriptDagNode_9);
        // From here on, each recall node from 10 to 22 receives two edges, one from node 9 and one
        // from node 1. None can start before query rewriting and node 1 have both finished.
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_10);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_10);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_11);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_11);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_12);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_12);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_13);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_13);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_14);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_14);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_15);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_15);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_16);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_16);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_17);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_17);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_18);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_18);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_19);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_19);
        // Nodes 20 and 21 are the only recall nodes that also depend on node 8.
        dagBuilder.addDependency(scriptDagNode_8,scriptDagNode_20);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_20);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_20);
        dagBuilder.addDependency(scriptDagNode_8,scriptDagNode_21);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_21);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_21);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_22);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_22);
        // Node 23 waits on node 8 and on every recall node from 10 to 22, which gives node 8 three
        // direct successors: 20, 21 and 23.
        dagBuilder.addDependency(scriptDagNode_8,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_10,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_11,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_12,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_13,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_14,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_15,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_16,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_17,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_18,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_19,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_20,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_21,scriptDagNode_23);
        dagBuilder.addDependency(scriptDagNode_22,scriptDagNode_23);
        // This strict chain runs 23, then 24, 25 and 26. Node 26 is the only node in the graph
        // without a successor.
        dagBuilder.addDependency(scriptDagNode_23,scriptDagNode_24);
        dagBuilder.addDependency(scriptDagNode_24,scriptDagNode_25);
        dagBuilder.addDependency(scriptDagNode_25,scriptDagNode_26);
    }
}
