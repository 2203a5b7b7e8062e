/*
 * Reads the entry ids of every admin scheme that has more than one entry. The subquery groups
 * entries by scheme id and keeps the schemes counted above one, and the outer query returns all
 * their entries as a set.
 */
package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 管理员方案
 */
public class AdminSchemeHelper {

    /**
     * 非“一个大管理员”方案的分录id：分录（管理员类型）多于一个的方案的全部分录
     */
    public static Set<Long> getNotOneBigSchemeEntryIdSet() {
        return DB.query(DBRoute.permission, "select fentryid from t_perm_adminschemeentry where fid in "
                + "(select fid from t_perm_adminschemeentry group by fid having count(1) > 1)", rs -> {
                    Set<Long> result = new HashSet<>(8);
                    while (rs.next()) {
                        result.add(rs.getLong("fentryid"));
                    }
                    return result;
                });
    }
}
