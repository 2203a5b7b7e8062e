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
}
