/*
 * Handler for upgrade type "1": for each row of at least four values, grants the target entity's
 * permission item to roles holding the source entity's item; shorter rows are logged and skipped.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级追加权限项（实体权限项 -> 实体权限项）：在某应用下拥有实体权限项的角色，在同一应用下追加另一实体权限项。
 * 每行：源实体编码、源权限项id、目标实体编码、目标权限项id
 */
public class AppendPermItemAuthUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermItemAuthUpgradeUtil.class);

    public static void upgrade(List<Object[]> list, Object param) {
        for (Object[] row : list) {
            if (row.length < 4) {
                logger.warn("AppendPermItemAuthUpgradeUtil.upgrade, illegal row of {} values", row.length);
                continue;
            }
            // Columns 0 to 3 are passed through in order; any columns after the fourth are
            // ignored.
            AppendPermBySureAppEntPermItemUtil.appendRolePerm(null, row[0], row[1], null, row[2], row[3]);
        }
    }
}
