package kd.bos.permission.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 权限缓存管理：按缓存类型 + 键存取文本
 */
public class CacheMrg {

    private static final String REGION = "permission";

    private static final String TYPE_HANDOVER_TO_ME_USERIDS = "handOverToMeUserids";

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(true, true));
    }

    private static String cacheKey(String type, String key) {
        return type + "|" + key;
    }

    /**
     * 交接给用户的用户 id 集合
     */
    public static String getType4HandOverToMeUserids() {
        return TYPE_HANDOVER_TO_ME_USERIDS;
    }

    /**
     * 取缓存；没有或已过期时为 null
     */
    public static String getCache(String type, String key) {
        return getCache().get(cacheKey(type, key));
    }

    /**
     * 放入缓存，timeoutSeconds 秒后过期
     */
    public static void putCache(String type, String key, String value, int timeoutSeconds) {
        getCache().put(cacheKey(type, key), value, timeoutSeconds);
    }

    /**
     * 清除该类型下这些键的缓存
     */
    public static void clearCache(String type, String[] keys) {
        if (keys == null) {
            return;
        }
        String[] cacheKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            cacheKeys[i] = cacheKey(type, keys[i]);
        }
        getCache().remove(cacheKeys);
    }
}
