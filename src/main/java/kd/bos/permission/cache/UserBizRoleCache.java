package kd.bos.permission.cache;

/**
 * The business role a user has selected for the session, in single-business-role mode; "" when
 * none is selected.
 */
public class UserBizRoleCache {

    public static String getSelBizRole(long userId) {
        String bizRoleId = CacheMrg.getCache(CacheMrg.getType4SelBizRole(), String.valueOf(userId));
        return bizRoleId == null ? "" : bizRoleId;
    }
}
