// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.monitor;

import com.brivazo.algo.taichi.sdk.enums.MetricBizType;
import com.brivazo.algo.taichi.sdk.enums.MetricEnums;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Metrics: here each value is written to the log.
 */
public class AzureMonitor {
    private static final Logger log = LoggerFactory.getLogger(AzureMonitor.class);
    private static final AzureMonitor INSTANCE = new AzureMonitor();

    public static AzureMonitor getInstance() {
        return INSTANCE;
    }

    public void putValue(MetricBizType bizType, MetricEnums metric, Map<String, String> tags, double value) {
        log.debug("metric {} {} {} = {}", bizType, metric, tags, value);
    }
}
