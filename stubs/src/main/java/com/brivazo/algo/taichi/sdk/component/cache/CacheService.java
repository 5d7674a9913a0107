// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.component.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An in-memory record cache: per key a list of records, appended to, cut to its capacity (the
 * newest kept) and dropped when it expires.
 */
public class CacheService {
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static final class Entry {
        private final List<String> records;
        private final long expiresAtMillis;

        private Entry(List<String> records, long expiresAtMillis) {
            this.records = records;
            this.expiresAtMillis = expiresAtMillis;
        }
    }

    /**
     * The key's records, oldest first; an empty list on a miss or when they expired.
     */
    public List<String> getSimpleRecord(String key) {
        Entry entry = entries.get(key);
        if (entry == null || entry.expiresAtMillis < System.currentTimeMillis()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(entry.records);
    }

    public boolean addSimpleRecord(String key, List<String> records, int capacity, int expiresSeconds) {
        List<String> merged = getSimpleRecord(key);
        merged.addAll(records);
        if (merged.size() > capacity) {
            merged = new ArrayList<>(merged.subList(merged.size() - capacity, merged.size()));
        }
        entries.put(key, new Entry(merged, System.currentTimeMillis() + expiresSeconds * 1000L));
        return true;
    }
}
