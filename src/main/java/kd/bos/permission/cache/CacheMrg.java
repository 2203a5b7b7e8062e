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
}
