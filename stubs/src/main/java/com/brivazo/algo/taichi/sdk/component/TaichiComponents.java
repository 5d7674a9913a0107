// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component;

import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.adjuster.BizAdjuster;
import com.brivazo.algo.taichi.sdk.component.cache.CacheService;
import com.brivazo.algo.taichi.sdk.component.elasticsearch.EsSearchClient;
import com.brivazo.algo.taichi.sdk.component.model.ModelManager;
import com.brivazo.algo.taichi.sdk.component.remote.RemotePredictClient;
import com.brivazo.algo.taichi.sdk.component.scatter.Scatter;
import com.brivazo.algo.taichi.sdk.component.tag.TreeTagService;

/**
 * The components the host hands to scripts, one instance each for the whole process.
 */
public final class TaichiComponents {
    private static final EsSearchClient ES_SEARCH_CLIENT = new EsSearchClient();
    private static final CacheService CACHE_SERVICE = new CacheService();
    private static final AcmComponent ACM_COMPONENT = new AcmComponent();
    private static final Scatter SCATTER = new Scatter();
    private static final ModelManager MODEL_MANAGER = new ModelManager();
    private static final RemotePredictClient REMOTE_PREDICT_CLIENT = new RemotePredictClient();
    private static final TreeTagService TREE_TAG_SERVICE = new TreeTagService();
    private static final BizAdjuster BIZ_ADJUSTER = new BizAdjuster();

    private TaichiComponents() {
    }

    public static EsSearchClient getEsSearchClient() {
        return ES_SEARCH_CLIENT;
    }

    public static CacheService getDefaultCacheService() {
        return CACHE_SERVICE;
    }

    public static AcmComponent getAcmComponent() {
        return ACM_COMPONENT;
    }

    public static Scatter getScatter() {
        return SCATTER;
    }

    public static ModelManager getModelManager() {
        return MODEL_MANAGER;
    }

    public static RemotePredictClient getRemotePredictClient() {
        return REMOTE_PREDICT_CLIENT;
    }

    public static TreeTagService getTreeTagService() {
        return TREE_TAG_SERVICE;
    }

    public static BizAdjuster getBizAdjuster() {
        return BIZ_ADJUSTER;
    }
}
