// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.acm;

import com.brivazo.algo.taichi.sdk.component.acm.enums.AcmType;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Builds tracking codes (acm): the request's sign, the document, its type, the page id, the
 * experiments and any extra key=value pairs, joined with dots.
 */
public class AcmComponent {

    public String newSign() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String commonBuildAcmWithExtra(String sign, long docId, AcmType acmType, Long pid,
                                          Map<String, String> extra, Object reserved, List<String> expIds) {
        StringBuilder acm = new StringBuilder();
        acm.append(sign).append('.').append(acmType).append('.').append(docId).append('.').append(pid)
            .append('.').append(String.join("_", expIds));
        if (extra != null) {
            new TreeMap<>(extra).forEach((k, v) -> acm.append('.').append(k).append('=').append(v));
        }
        return acm.toString();
    }
}
