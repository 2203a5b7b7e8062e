/*
 * Stand-in for the host platform: a distributed cache region, kept in process.
 */
package kd.bos.cache;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds expiring string values and string sets in one concurrent map; an expired value is removed
 * when it is read, while addToSet ignores its timeout, so sets never expire.
 */
public class DistributeSessionlessCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] values, int timeoutSeconds) {
        ((Set<String>) entries.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet())).addAll(Arrays.asList(values));
    }

    /** The value of the key, or null when it is absent or has expired. */
    public String get(String key) {
        Object entry = entries.get(key);
        if (entry instanceof Expiring) {
            Expiring expiring = (Expiring) entry;
            if (expiring.deadline < System.currentTimeMillis()) {
                entries.remove(key, entry);
                return null;
            }
            return expiring.value;
        }
        return entry instanceof String ? (String) entry : null;
    }

    /** Keeps the value for timeoutSeconds. */
    public void put(String key, String value, int timeoutSeconds) {
        entries.put(key, new Expiring(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
    }

    public void remove(String... keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    private static final class Expiring {
        private final String value;
        private final long deadline;

        private Expiring(String value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }
    }

    public void clear() {
        entries.clear();
    }
}
