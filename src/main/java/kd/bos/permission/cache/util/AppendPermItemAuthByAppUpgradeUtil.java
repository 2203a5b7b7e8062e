/*
 * Upgrade step that, for each row of at least two values, gives every role holding a permission
 * under the first app the same entity and item under the second app, through appendRolePerm with
 * only the app columns set.
 */
package kd.bos.permission.cache.util;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级追加权限项（应用 -> 原应用）：角色在应用下的功能权限，在原应用下同样追加。
 * 每行：应用id、原应用id
 */
public class AppendPermItemAuthByAppUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermItemAuthByAppUpgradeUtil.class);

    public static void upgrade(List<Object[]> list, Object param) {
        for (Object[] row : list) {
            if (row.length < 2) {
                logger.warn("AppendPermItemAuthByAppUpgradeUtil.upgrade, illegal row of {} values", row.length);
                continue;
            }
            AppendPermBySureAppEntPermItemUtil.appendRolePerm(row[0], null, null, row[1], null, null);
        }
    }
}
