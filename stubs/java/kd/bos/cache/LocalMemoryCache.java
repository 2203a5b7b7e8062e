/*
 * Stand-in for the host platform: an in-process cache region; entries expire after the
 * configured timeout (seconds).
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stamps each value with its put time and drops it on read once older than the timeout; a missing
 * or non-positive timeout means no expiry.
 */
public class LocalMemoryCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private final long timeoutMillis;

    public LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config == null || config.getTimeout() <= 0 ? Long.MAX_VALUE : config.getTimeout() * 1000L;
    }

    public boolean contains(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && System.currentTimeMillis() - (long) entry[1] > timeoutMillis) {
            entries.remove(key);
            return false;
        }
        return entry != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return contains(key) ? (T) entries.get(key)[0] : null;
    }

    public void put(String key, Object value) {
        entries.put(key, new Object[]{value, System.currentTimeMillis()});
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
