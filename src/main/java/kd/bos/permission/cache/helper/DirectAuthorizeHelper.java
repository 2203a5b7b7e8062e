/*
 * Reads and copies the permissions granted to a user directly, all on the permission database
 * route. The read methods turn rows into string keys such as "dimId|includeSub" and
 * "appId|entityNumber|permItemId", and flag normalizes the include-subordinates column to "1" or
 * "0". copyUserPerm loops over the target users. For each one, depending on the request flags, it
 * hands direct grants to UserDirectPermDuplicator and copies forbid, common-role and business-role
 * rows through copyRows, which inserts only rows the target lacks. All caches are cleared once at
 * the end.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.duplicator.UserDirectPermDuplicator;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.model.perm.req.UserPermCopyReq;

/**
 * Permissions granted to users directly: function grants (t_perm_userpermdetail), function
 * forbids (t_perm_disfunperm) and field rules (t_perm_userfieldperm with t_perm_fieldpermdetail).
 */
public class DirectAuthorizeHelper {

    /**
     * Objects of the dimension type on which the user is granted the item directly, "1" when
     * subordinates are included.
     */
    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        SqlBuilder sql = new SqlBuilder().append("select fdimid, fisincludesub from t_perm_userpermdetail"
                + " where fuserid = ? and fentitytypeid = ? and fpermitemid = ?", userId, entityNum, permItemId);
        // The dimension type is matched against the list that PermCommonUtil.getSuitableDimType
        // derives from dimType, not against dimType alone.
        sql.appendIn(" and fdimtype", PermCommonUtil.getSuitableDimType(dimType));
        // A null or empty appId adds no app condition, so grants from every app count.
        if (appId != null && !appId.isEmpty()) {
            sql.append(" and fbizappid = ?", appId);
        }
        return DB.query(DBRoute.permission, sql, rs -> {
            Map<Long, String> objs = new HashMap<>(16);
            while (rs.next()) {
                long id = rs.getLong(1);
                // Once a dimension has a row with subordinates included, its value stays "1";
                // otherwise the latest row's flag wins. Example: rows (5,"0"), (5,"true"), (5,"0")
                // leave 5 -> "1".
                if (!"1".equals(objs.get(id))) {
                    objs.put(id, flag(rs.getString(2)));
                }
            }
            return objs;
        });
    }

    /** Users granted anything of the app directly. */
    public static Set<Long> getDirectUserId(String appId) {
        return userIds("select distinct fuserid from t_perm_userpermdetail where fbizappid = ?", appId);
    }

    /** Users forbidden anything of the app directly. */
    public static Set<Long> getDirectDisFunUserId(String appId) {
        return userIds("select distinct fuserid from t_perm_disfunperm where fbizappid = ?", appId);
    }

    /**
     * Shared by the two user-id lookups; the result set drops repeated ids.
     */
    private static Set<Long> userIds(String sql, String appId) {
        return DB.query(DBRoute.permission, sql, new Object[]{appId}, rs -> {
            Set<Long> ids = new HashSet<>(16);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** "dimId|includeSub" to the "appId|entityNumber|permItemId" granted there. */
    public static Map<String, Set<String>> getUserFunctionPerm(UserDirectPermReq req) {
        return funcPerms("select fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid"
                + " from t_perm_userpermdetail where fuserid = ?", req.getUserId());
    }

    /** "dimId|includeSub" to the "appId|entityNumber|permItemId" forbidden there. */
    public static Map<String, Set<String>> getUserDisFunctionPerm(UserDirectPermReq req) {
        return funcPerms("select forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid"
                + " from t_perm_disfunperm where fuserid = ?", req.getUserId());
    }

    /**
     * Shared by the grant and forbid readers, whose SQL must return dimension id,
     * include-subordinates, app, entity and item in that order.
     */
    private static Map<String, Set<String>> funcPerms(String sql, Long userId) {
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            Map<String, Set<String>> map = new HashMap<>(16);
            while (rs.next()) {
                // A dimension with subordinates included and the same dimension without them are
                // separate keys, e.g. "100|1" and "100|0". The LinkedHashSet keeps items in row
                // order and drops repeats.
                map.computeIfAbsent(rs.getLong(1) + "|" + flag(rs.getString(2)), k -> new LinkedHashSet<>())
                        .add(rs.getString(3) + "|" + rs.getString(4) + "|" + rs.getString(5));
            }
            return map;
        });
    }

    /** "dimId|includeSub" to "appId|entityNumber" to the "fieldName|controlMode" there. */
    public static Map<String, Map<String, Set<String>>> getUserFieldPerm(UserDirectPermReq req) {
        String sql = "select u.forgid, u.fisincludesuborg, d.fbizappid, d.fentitytypeid, d.ffieldname, d.fcontrolmode"
                + " from t_perm_userfieldperm u inner join t_perm_fieldpermdetail d on d.fid = u.ffieldpermid where u.fuserid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{req.getUserId()}, rs -> {
            Map<String, Map<String, Set<String>>> map = new HashMap<>(16);
            while (rs.next()) {
                // Groups twice: first by dimension and include flag, then by "appId|entityNumber",
                // collecting "fieldName|controlMode" strings without repeats.
                map.computeIfAbsent(rs.getLong(1) + "|" + flag(rs.getString(2)), k -> new HashMap<>())
                        .computeIfAbsent(rs.getString(3) + "|" + rs.getString(4), k -> new HashSet<>())
                        .add(rs.getString(5) + "|" + rs.getString(6));
            }
            return map;
        });
    }

    /**
     * Copies the source user's direct grants, direct forbids, common-role and business-role
     * assignments, as flagged, to each target user; what a target already holds is kept.
     */
    public static PermResult copyUserPerm(UserPermCopyReq req) {
        Long source = req.getSourceUserId();
        // Each target is handled on its own, and each of the four kinds is copied only when its
        // request flag is set.
        for (Long target : req.getTargetUserIds()) {
            if (req.copyUserPerm()) {
                UserDirectPermDuplicator.copy(source, target);
            }
            if (req.copyDisFuncPerm()) {
                copyRows("t_perm_disfunperm", "fbizappid, fentitytypeid, fpermitemid, fdimtype, forgid, fisincludesuborg", source, target);
            }
            if (req.copyRole()) {
                copyRows("t_perm_userrole", "froleid, fdimtype, forgid, fisincludesuborg, fstarttime, fendtime", source, target);
            }
            if (req.copyBizRole()) {
                copyRows("t_perm_userbizrole", "fbizroleid, fstarttime, fendtime", source, target);
            }
        }
        // Cleared once after all targets rather than per target; it runs even when the request
        // flags select nothing.
        CacheMrg.clearAllCache();
        return PermResult.ok();
    }

    private static void copyRows(String table, String columns, Long source, Long target) {
        // The column count comes from splitting the list on commas, e.g. six for the
        // t_perm_userrole list, so listed columns must be plain names.
        int count = columns.split(",").length;
        String select = "select " + columns + " from " + table + " where fuserid = ?";
        List<Object[]> sourceRows = rows(select, source, count);
        Set<String> targetRows = new HashSet<>();
        // Rows are compared by their Arrays.toString text, so two rows count as equal only when
        // the string forms of their values match.
        for (Object[] row : rows(select, target, count)) {
            targetRows.add(Arrays.toString(row));
        }
        List<Object[]> params = new ArrayList<>();
        for (Object[] row : sourceRows) {
            // Set.add returns false for text already present. This skips rows the target already
            // has, and also repeats within the source.
            if (targetRows.add(Arrays.toString(row))) {
                params.add(row);
            }
        }
        if (params.isEmpty()) {
            return;
        }
        long[] ids = DB.genLongIds(table, params.size());
        List<Object[]> inserts = new ArrayList<>();
        for (int i = 0; i < params.size(); i++) {
            // The insert row holds the new fid, then the target user id, then the source values in
            // the listed column order.
            Object[] insert = new Object[count + 2];
            insert[0] = ids[i];
            insert[1] = target;
            System.arraycopy(params.get(i), 0, insert, 2, count);
            inserts.add(insert);
        }
        // There are two marks for fid and fuserid plus one per column, so six columns give eight.
        StringBuilder marks = new StringBuilder("?,?");
        for (int i = 0; i < count; i++) {
            marks.append(",?");
        }
        DB.executeBatch(DBRoute.permission, "insert into " + table + " (fid, fuserid, " + columns + ") values (" + marks + ")", inserts);
    }

    private static List<Object[]> rows(String sql, Long userId, int count) {
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                // Values are read with getObject by position, matching the column list used in the
                // select.
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
    }

    /**
     * "1", or "true" in any case, gives "1"; anything else, null included, gives "0".
     */
    private static String flag(String value) {
        return "1".equals(value) || "true".equalsIgnoreCase(value) ? "1" : "0";
    }
}
