package kd.bos.permission.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 权限缓存管理：权限缓存按类型存放在分布式缓存 permission 区域
 */
public class CacheMrg {

    /** 缓存区域 */
    private static final String REGION = "permission";

    /** 是否启用旧版管理员的缓存键 */
    private static final String TYPE_HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";

    /** 已使用的缓存类型 */
    private static final Set<String> TYPES = ConcurrentHashMap.newKeySet();

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, null);
    }

    /**
     * 清除全部权限缓存
     */
    public static void clearAllCache() {
        DistributeSessionlessCache cache = cache();
        for (String type : TYPES) {
            cache.remove(type);
        }
    }

    /**
     * 清除“是否启用旧版管理员”的缓存
     */
    public static void clearHasEnableOldAdmin() {
        cache().remove(TYPE_HAS_ENABLE_OLD_ADMIN);
    }

    // step 6: user handover

    /** 交接给用户的用户 id 集合的缓存类型 */
    private static final String TYPE_HANDOVER_TO_ME_USERIDS = "handOverToMeUserids";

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
        return cache().get(cacheKey(type, key));
    }

    /**
     * 放入缓存，timeoutSeconds 秒后过期；clearAllCache 也清除它
     */
    public static void putCache(String type, String key, String value, int timeoutSeconds) {
        TYPES.add(cacheKey(type, key));
        cache().put(cacheKey(type, key), value, timeoutSeconds);
    }

    /**
     * 清除该类型下这些键的缓存
     */
    public static void clearCache(String type, String[] keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            cache().remove(cacheKey(type, key));
        }
    }
}
