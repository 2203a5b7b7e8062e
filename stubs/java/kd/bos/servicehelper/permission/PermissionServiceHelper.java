/*
 * Stand-in for the host platform: the host's client of the product's PermissionService. It hands
 * on to the service registered under "PermissionService" (perm-services.properties); where none
 * is registered, or it lacks the method, there is no answer (null).
 */
package kd.bos.servicehelper.permission;

import java.lang.reflect.Method;

import kd.bos.host.Services;
import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static HasPermOrgResult getAdminChargeOrg(long userId, String viewType, boolean flag) {
        return (HasPermOrgResult) invoke("getAdminChargeOrg", new Class<?>[]{long.class, String.class, boolean.class},
                userId, viewType, flag);
    }

    private static Object invoke(String name, Class<?>[] types, Object... args) {
        Class<?> service;
        try {
            service = Services.lookup("PermissionService");
        } catch (ClassNotFoundException e) {
            return null;
        }
        try {
            Method method = service.getMethod(name, types);
            return method.invoke(service.getDeclaredConstructor().newInstance(), args);
        } catch (NoSuchMethodException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() == null ? e : e.getCause());
        }
    }
}
