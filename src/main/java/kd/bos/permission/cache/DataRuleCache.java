/*
 * Copies new-model data-rule assignments from one user to another. Both users' rows are read with
 * the same seven columns and compared by their printed form. Only source rows with no equal target
 * row are inserted, under fresh ids, for the target user, and then all permission caches are
 * cleared.
 */
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Data rules of the new data-rule model (t_perm_userdatarule): a rule per user, app, entity,
 * permission item and dimension object.
 */
public class DataRuleCache {

    private static final String COLUMNS = "fdataruleid, fappid, fentitynum, fpermitemid, fdimtype, fdimid, fisincludesub";

    /**
     * Gives the target user every rule assignment of the source user that he lacks.
     */
    public static void copyUserDataRule(long sourceUserId, long targetUserId) {
        List<Object[]> source = rows(sourceUserId);
        Set<String> target = new HashSet<>();
        for (Object[] row : rows(targetUserId)) {
            // Arrays.toString gives a value-based key for each row; an Object[] compares by
            // identity, so a HashSet of the arrays themselves would never find a match.
            target.add(java.util.Arrays.toString(row));
        }
        List<Object[]> inserts = new ArrayList<>();
        for (Object[] row : source) {
            if (!target.contains(java.util.Arrays.toString(row))) {
                inserts.add(row);
            }
        }
        if (inserts.isEmpty()) {
            return;
        }
        // Ids are drawn only when something is inserted; ids[i] belongs to inserts.get(i).
        long[] ids = DB.genLongIds("t_perm_userdatarule", inserts.size());
        List<Object[]> params = new ArrayList<>();
        for (int i = 0; i < inserts.size(); i++) {
            Object[] row = inserts.get(i);
            // Values follow COLUMNS order after fid and fuserid, matching the nine placeholders.
            params.add(new Object[]{ids[i], targetUserId, row[0], row[1], row[2], row[3], row[4], row[5], row[6]});
        }
        DB.executeBatch(DBRoute.permission, "insert into t_perm_userdatarule (fid, fuserid, " + COLUMNS
                + ") values (?,?,?,?,?,?,?,?,?)", params);
        CacheMrg.clearAllCache();
    }

    private static List<Object[]> rows(long userId) {
        return DB.query(DBRoute.permission, "select " + COLUMNS + " from t_perm_userdatarule where fuserid = ?",
                new Object[]{userId}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4),
                                rs.getString(5), rs.getLong(6), rs.getString(7)});
                    }
                    return list;
                });
    }
}
