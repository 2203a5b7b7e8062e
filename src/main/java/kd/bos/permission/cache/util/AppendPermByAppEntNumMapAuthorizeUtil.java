/*
 * Upgrade step that copies role permissions from one app entity to another: each row of at least
 * four values goes to appendRolePerm with both item ids null, so every item a role holds on the
 * source entity is added with the same item id on the target.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级追加权限项（应用实体 -> 应用实体）：角色在源应用实体上的各权限项，在目标应用实体上同样追加。
 * 每行：源应用id、源实体编码、目标应用id、目标实体编码
 */
public class AppendPermByAppEntNumMapAuthorizeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermByAppEntNumMapAuthorizeUtil.class);

    public static void upgrade(List<Object[]> list, Object param) {
        for (Object[] row : list) {
            if (row.length < 4) {
                logger.warn("AppendPermByAppEntNumMapAuthorizeUtil.upgrade, illegal row of {} values", row.length);
                continue;
            }
            AppendPermBySureAppEntPermItemUtil.appendRolePerm(row[0], row[1], null, row[2], row[3], null);
        }
    }
}
