package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    // step 8: segregation-of-duties scans

    /**
     * 当前启用的管理策略（管理方案）ID
     *
     * @return 管理方案ID，没有启用的方案时为null
     */
    public static Long cunrrentAdminStrategy() {
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        return scheme == null ? null : scheme.getLong("id");
    }
}
