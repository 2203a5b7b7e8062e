package kd.bos.permission.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 权限缓存管理：权限缓存存放在分布式缓存的 permission 区域，实体数据缓存按实体编码分区域存放
 */
public class CacheMrg {

    /** 权限缓存区域 */
    private static final String REGION_PERMISSION = "permission";
    /** 实体数据缓存区域前缀 */
    private static final String REGION_DATA_ENTITY = "dataentity.";
    /** 是否启用了旧版管理员的缓存键 */
    private static final String KEY_HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";

    private static DistributeSessionlessCache getCache(String region) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region,
                new DistributeCacheHAPolicy(true, true));
    }

    /**
     * 清除所有权限缓存
     */
    public static void clearAllCache() {
        getCache(REGION_PERMISSION).clear();
    }

    /**
     * 清除“是否启用了旧版管理员”的缓存
     */
    public static void clearHasEnableOldAdmin() {
        getCache(REGION_PERMISSION).remove(KEY_HAS_ENABLE_OLD_ADMIN);
    }

    /**
     * 清除实体的数据缓存（数据被 SQL 直接修改之后）
     */
    public static void clearDataEntityCache(String entityNumber) {
        getCache(REGION_DATA_ENTITY + entityNumber).clear();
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
        return getCache(REGION_PERMISSION).get(cacheKey(type, key));
    }

    /**
     * 放入缓存，timeoutSeconds 秒后过期
     */
    public static void putCache(String type, String key, String value, int timeoutSeconds) {
        getCache(REGION_PERMISSION).put(cacheKey(type, key), value, timeoutSeconds);
    }

    /**
     * 清除该类型下这些键的缓存
     */
    public static void clearCache(String type, String[] keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            getCache(REGION_PERMISSION).remove(cacheKey(type, key));
        }
    }
}
