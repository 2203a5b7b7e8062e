/*
 * Upgrade step that appends app, entity and permission-item triples to admin scheme entries.
 * upgrade expands each input row into one insert per entry id, resolving entry ids through
 * getEntryIds, then runs all inserts as one batch on the permission route.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 升级追加权限项（管理员）：把应用、实体、权限项追加到管理员方案的分录（t_perm_adminschemedetail）。
 * 每行：应用id、实体编码、权限项id，第四个值为分录id的数组（或集合），或一个管理员类型id（该类型的全部分录）
 */
public class AppendPermByAdminUpgradeUtil {

    private static final Log logger = LogFactory.getLog(AppendPermByAdminUpgradeUtil.class);

    public static void upgrade(List<Object[]> list, Object param) {
        List<Object[]> paramList = new ArrayList<>(10);
        for (Object[] row : list) {
            if (row.length < 4) {
                logger.warn("AppendPermByAdminUpgradeUtil.upgrade, illegal row of {} values", row.length);
                continue;
            }
            for (Object entryId : getEntryIds(row[3])) {
                // The four values appear twice, first for the selected insert values and then for
                // the not-exists check; a row naming two entry ids gives two parameter arrays.
                paramList.add(new Object[]{entryId, row[0], row[1], row[2], entryId, row[0], row[1], row[2]});
            }
        }
        if (paramList.isEmpty()) {
            return;
        }
        // The one-row values source yields at most one insert per array, and not exists skips a
        // triple the entry already holds, so rerunning adds nothing.
        DB.executeBatch(DBRoute.permission, "insert into t_perm_adminschemedetail (fentryid, fbizappid, fentitynum, fpermitemid) "
                + "select ?, ?, ?, ? from (values (1)) t where not exists (select 1 from t_perm_adminschemedetail d "
                + "where d.fentryid = ? and d.fbizappid = ? and d.fentitynum = ? and d.fpermitemid = ?)", paramList);
    }

    private static Collection<?> getEntryIds(Object entryIds) {
        if (entryIds instanceof Object[]) {
            return Arrays.asList((Object[]) entryIds);
        }
        if (entryIds instanceof Collection) {
            return (Collection<?>) entryIds;
        }
        // Any other value is taken as an admin type id, and every entry of that type is read.
        return DB.query(DBRoute.permission, "select fentryid from t_perm_adminschemeentry where fadmintype = ?",
                new Object[]{entryIds}, rs -> {
                    List<Long> result = new ArrayList<>(3);
                    while (rs.next()) {
                        result.add(rs.getLong("fentryid"));
                    }
                    return result;
                });
    }
}
