package kd.bos.permission.util;

import kd.bos.permission.api.PermissionService;
import kd.bos.permission.service.DefaultPermissionServiceImpl;

/**
 * Picks the implementation that answers the routed permission questions of an entity or form.
 * Every key, null included, is answered by the default implementation, never by the routing
 * service itself.
 */
public class PermissionServiceImplFactory {

    private static final PermissionService DEFAULT_IMPL = new DefaultPermissionServiceImpl();

    public static PermissionService getImpl(String entityNumber) {
        return DEFAULT_IMPL;
    }
}
