/*
 * Builds the tracking string stored under "acm" on each result document. addAcmExtra and
 * addAcmPmTag stage key/value pairs in a hidden per-document map under "_exArgs_". generateAcm
 * then removes that map and passes it to the ACM component together with a per-request sign, the
 * document id, the pid parameter and the experiment ids. Extras count only if they are staged
 * before generateAcm runs, and after it runs the staging entry is gone from every document.
 */
package com.brivazo.global.algo.taichi.scripts.util;

import com.brivazo.algo.taichi.sdk.component.TaichiComponents;
import com.brivazo.algo.taichi.sdk.component.acm.AcmComponent;
import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import com.brivazo.algo.taichi.sdk.entity.TaichiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: acm工具
 */

public class AcmTool {

    /**
     * Staging key for extras; generateAcm removes it so it does not stay in the output documents.
     */
    private static final String acmExtraArgs = "_exArgs_";
    private static final String pm = "pm";
    /**
     * One shared component, fetched when the class loads.
     */
    private static AcmComponent acmComponent = TaichiComponents.getAcmComponent();

    public static void addAcmExtra(List<Map<String, Object>> docs, String field, String value) {
        if (docs == null || docs.isEmpty()) {
            return;
        }

        // Validation runs after the empty check, so an empty list with a null field returns
        // quietly instead of throwing.
        if (field == null || value == null || field.trim().isEmpty()) {
            throw new IllegalArgumentException();
        }

        for (Map<String, Object> doc : docs) {
            // A document without staged extras gets a new map with capacity 4. An existing map is
            // reused, and a repeated field overwrites the earlier value.
            Map<String, String> acmExtraMap = (Map<String, String>) doc.getOrDefault(acmExtraArgs, new HashMap<>(4));
            acmExtraMap.put(field, value);
            // The put is needed for documents that just received a new map; for an existing map it
            // puts back the same map.
            doc.put(acmExtraArgs, acmExtraMap);
        }
    }

    public static void addAcmPmTag(List<Map<String, Object>> docs, String value) {
        addAcmExtra(docs, pm, value);
    }

    public static void generateAcm(TaichiContext taichiContext, List<Map<String, Object>> docs, String idField, AcmType acmType) {
        if (docs == null || docs.isEmpty()) {
            return;
        }

        // A missing pid parameter becomes -1.
        final Long pid = MapUtils.getLong(taichiContext.getTaichiParam().getParams(), "pid", -1L);

        List<String> expIds = new ArrayList<>(6);
        // The main experiment id, when present, goes first, followed by the stratified ids.
        if (StringUtils.isNotBlank(taichiContext.getMainExpId())) {
            expIds.add(taichiContext.getMainExpId());
        }
        expIds.addAll(taichiContext.getStratifiedExpIdList());

        String sign = taichiContext.getSignId();
        // The fallback sign is created once per call, so all documents in this call share it.
        if (StringUtils.isBlank(sign)) {
            sign = acmComponent.newSign();
        }

        for (Map<String, Object> doc : docs) {
            Map<String, String> acmExtraMap = null;
            // Removing the entry both reads the extras and keeps the staging key out of the
            // output; documents without extras pass null.
            Object acmExtraMapRemoved = doc.remove(acmExtraArgs);
            if (acmExtraMapRemoved != null) {
                acmExtraMap = (Map<String, String>) acmExtraMapRemoved;
            }

            // A missing id becomes -1.
            long docId = MapUtils.getLongValue(doc, idField, -1);
            String acm = acmComponent.commonBuildAcmWithExtra(sign, docId, acmType, pid, acmExtraMap, null, expIds);
            doc.put("acm", acm);
        }
    }
}
