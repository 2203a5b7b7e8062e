/*
 * Stand-in for the host platform: a distributed cache region, kept in process.
 */
package kd.bos.cache;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final Map<String, Object> entries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public void addToSet(String key, String[] values, int timeoutSeconds) {
        ((Set<String>) entries.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet())).addAll(Arrays.asList(values));
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
