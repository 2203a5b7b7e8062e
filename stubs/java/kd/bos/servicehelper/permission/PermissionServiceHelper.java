/*
 * Stand-in for the host platform: the host's client of the permission service. Permission checks
 * and administrator scopes hand on to the service registered as "PermissionService"; who is a super
 * user or in admin groups is as the permission module works it out, other administrators are read
 * from perm_admin, switches from the system parameters.
 */
package kd.bos.servicehelper.permission;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.web.DispatchServiceHelper;

public class PermissionServiceHelper {

    public static boolean isSuperUser(long userId) {
        return SuperUserCache.isSuperUser(userId);
    }

    public static boolean isAdminUser(long userId) {
        return isSuperUser(userId) || QueryServiceHelper.exists("perm_admin", new QFilter[]{new QFilter("user", "=", userId)})
                || !AdminGroupService.getAdminGroupIds(userId).isEmpty();
    }

    /** An administrator of the admin type (number, such as "10"). */
    public static boolean isAdminUser(long userId, String adminType) {
        return QueryServiceHelper.exists("perm_admin",
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("admintype.number", "=", adminType)});
    }

    public static boolean hasEnableOldAdmin() {
        Object value = BaseAppParameterServiceHelper.getParameterFromCache().get("enableoldadmin");
        return value == null || Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Organisations the administrator governs, as the permission service answers them (the
     * organisations of his admin groups; all for super users).
     */
    public static HasPermOrgResult getAdminChargeOrg(long userId, String viewType, boolean onlyEnable) {
        return (HasPermOrgResult) DispatchServiceHelper.invokeBOSServiceByAppId("bos", "PermissionService",
                "getAdminChargeOrgAndBizUnit", userId);
    }

    /** Whether the user holds the permission item on the entity. */
    public static boolean checkPermission(long userId, String entityNum, String permItemId) {
        return ServiceFactory.getService(PermissionService.class).hasSpecificPerm(userId, entityNum, permItemId);
    }
}
