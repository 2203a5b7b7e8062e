/*
 * Stores permission cache text in the shared distributed "permission" region under keys of the
 * form type|key. It clears by a key list, by the whole region or by one fixed entry. The getType4
 * methods hand out the type prefixes that callers pass back in, and KEYS records each composed key
 * that is put.
 */
package kd.bos.permission.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 权限缓存管理：按缓存类型 + 键存取文本，存放在分布式缓存 permission 区域
 */
public class CacheMrg {

    private static final String REGION = "permission";

    /** 是否启用旧版管理员的缓存键 */
    private static final String TYPE_HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";

    private static final String TYPE_HANDOVER_TO_ME_USERIDS = "handOverToMeUserids";

    /** 已放入的缓存键 */
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();

    private static DistributeSessionlessCache getCache() {
        // A new handle is requested on every call, with both HA policy flags set to true.
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION, new DistributeCacheHAPolicy(true, true));
    }

    /**
     * For example, type appUser and key 1001 give appUser|1001, so each type keeps its own
     * entries.
     */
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
        // Records the composed key before writing it to the cache.
        KEYS.add(cacheKey(type, key));
        getCache().put(cacheKey(type, key), value, timeoutSeconds);
    }

    /**
     * 清除该类型下这些键的缓存
     */
    public static void clearCache(String type, String[] keys) {
        // A null key array is ignored; an empty one still reaches remove with zero keys.
        if (keys == null) {
            return;
        }
        String[] cacheKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            cacheKeys[i] = cacheKey(type, keys[i]);
        }
        // Removes all the composed keys in one call.
        getCache().remove(cacheKeys);
    }

    /**
     * 清除全部权限缓存
     */
    public static void clearAllCache() {
        // Clears the whole region first, then the local key record.
        getCache().clear();
        KEYS.clear();
    }

    /**
     * 清除“是否启用旧版管理员”的缓存
     */
    public static void clearHasEnableOldAdmin() {
        // Removes the entry stored under the bare type name, with no |key suffix.
        getCache().remove(TYPE_HAS_ENABLE_OLD_ADMIN);
    }

    public static String getType4UsableEntities() {
        return "usableEntities";
    }

    public static String getType4AdminGroupUser() {
        return "adminGroupUser";
    }

    public static String getType4AdminUserOld() {
        return "adminUserOld";
    }

    public static String getType4AppUser() {
        return "appUser";
    }

    /** The business role a user selected, in single-business-role mode. */
    public static String getType4SelBizRole() {
        return "selBizRole";
    }

    /** Keeps the value until the caches are cleared. */
    public static void putCache(String type, String key, String value) {
        // Integer.MAX_VALUE seconds is 2147483647, roughly 68 years.
        putCache(type, key, value, Integer.MAX_VALUE);
    }

    /** 实体数据缓存区域前缀 */
    private static final String REGION_DATA_ENTITY = "dataentity.";

    /**
     * 清除实体的数据缓存（数据被 SQL 直接修改之后）
     */
    public static void clearDataEntityCache(String entityNumber) {
        // Each entity has its own region, so entity bos_user clears region dataentity.bos_user
        // through a new handle with both HA flags set to true.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION_DATA_ENTITY + entityNumber,
                new DistributeCacheHAPolicy(true, true)).clear();
    }
}
