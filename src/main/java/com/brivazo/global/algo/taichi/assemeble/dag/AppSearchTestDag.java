/*
 * Assembles the graph for the "app_search_test" scene. It uses the same query-analysis front end
 * as AppSearchDag: nodes 1 to 9 are constructed and wired identically. Only three recall nodes
 * follow, and MixSearchTestOperator does the merge. Node 10 uses SearchFullyNegativeMatchPolicy
 * under "fullyMatchData", the same key AppSearchDag gives SearchFullyMatchPolicy, and node 11 adds
 * SearchNegativeSampleMatchPolicy. After the merge, the same inherited formatting, ACM and write
 * operators run as the linear tail 14, 15, 16.
 */
package com.brivazo.global.algo.taichi.assemeble.dag;

import com.brivazo.algo.taichi.dag.core.DagContext;
import com.brivazo.algo.taichi.dag.core.domain.DefaultDagBuilder;
import com.brivazo.algo.taichi.dag.core.domain.NormalDagNode;
import com.brivazo.algo.taichi.sdk.annotation.TaiChiTargetScene;
import com.brivazo.algo.taichi.sdk.dag.AbstractDag;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;
import com.brivazo.algo.taichi.sdk.entity.TaichiResult;
import com.brivazo.global.algo.taichi.scripts.operator.custom.MixSearchTestOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.MixQueryReWriteOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.QueryPreProcessOperator;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchBrandQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchDistinctQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchOthersQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchProductQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchQueryEmb;
import com.brivazo.global.algo.taichi.scripts.operator.custom.qr.SearchWebsiteQuery;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchFullyNegativeMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchNegativeSampleMatchPolicy;
import com.brivazo.global.algo.taichi.scripts.operator.custom.recall.SearchRandomPolicy;

/**
 * Scene key "app_search_test" selects this graph in place of AppSearchDag, which is bound to
 * "app_search".
 */
@TaiChiTargetScene(scene = "app_search_test", desc = "app_search_test auto generate")
public class AppSearchTestDag extends AbstractDag {

    /**
     * As in AppSearchDag, dagContext is not read, so the graph is fixed for every context.
     */
    @Override
    public void doBuild(DagContext<TaichiContext, TaichiResult> dagContext, DefaultDagBuilder<TaichiContext, TaichiResult> dagBuilder) {

        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_1 = $("缓存读取",this.searchFilterReadOperator());
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_2 = $("query预处理",new QueryPreProcessOperator("preResultMap",null,null,null));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_3 = $("query品牌词提取",new SearchBrandQuery("brandWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_4 = $("query产品词提取",new SearchProductQuery("productWordsList","productAllList","sameProductMapRes"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_5 = $("query停用词提取",new SearchOthersQuery("othersWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_6 = $("query去重词提取",new SearchDistinctQuery("distinctWordsList"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_7 = $("网站提取",new SearchWebsiteQuery("sourceIdList","sourceQuery"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_8 = $("query向量生成",new SearchQueryEmb("queryEmb"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_9 = $("qr合并",new MixQueryReWriteOperator("QRMap"));
        // The label matches node 18 of AppSearchDag and so does the key "fullyMatchData", but the
        // operator class differs. Which class produces that key therefore depends on the scene.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_10 = $("query和title完全匹配",new SearchFullyNegativeMatchPolicy("fullyMatchData"));
        // Node 11 is the only recall node in this graph that depends on node 8.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_11 = $("负样本提取",new SearchNegativeSampleMatchPolicy("negativeMatchData"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_12 = $("无搜索词随机出",new SearchRandomPolicy("randomData"));
        // Unlike AppSearchDag, the merge node has no edge from node 8; it waits only on nodes 10,
        // 11 and 12.
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_13 = $("搜索结果合并",new MixSearchTestOperator("finalOutField"));
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_14 = $("结果格式化",this.commonResultOperator());
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_15 = $("ACM 打点",this.tradeItemIdAcmOperator());
        NormalDagNode<TaichiContext,TaichiResult> scriptDagNode_16 = $("缓存写回",this.searchFilterWriteOperator());

        // The query-analysis edges below mirror AppSearchDag exactly. Node 2 fans out to nodes 3
        // to 8, node 7 waits on 2, 3, 4 and 6, and node 9 joins nodes 3 to 7.
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_3);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_4);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_6);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_5);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_8);
        dagBuilder.addDependency(scriptDagNode_2,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_4,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_3,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_6,scriptDagNode_7);
        dagBuilder.addDependency(scriptDagNode_3,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_4,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_5,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_6,scriptDagNode_9);
        dagBuilder.addDependency(scriptDagNode_7,scriptDagNode_9);
        // Each of recall nodes 10, 11 and 12 waits on node 9 and node 1, and node 11 also waits on
        // node 8.
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_10);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_10);
        dagBuilder.addDependency(scriptDagNode_8,scriptDagNode_11);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_11);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_11);
        dagBuilder.addDependency(scriptDagNode_9,scriptDagNode_12);
        dagBuilder.addDependency(scriptDagNode_1,scriptDagNode_12);
        dagBuilder.addDependency(scriptDagNode_10,scriptDagNode_13);
        dagBuilder.addDependency(scriptDagNode_11,scriptDagNode_13);
        dagBuilder.addDependency(scriptDagNode_12,scriptDagNode_13);
        // This linear tail ends at node 16, the only node in the graph without a successor.
        dagBuilder.addDependency(scriptDagNode_13,scriptDagNode_14);
        dagBuilder.addDependency(scriptDagNode_14,scriptDagNode_15);
        dagBuilder.addDependency(scriptDagNode_15,scriptDagNode_16);
    }
}
