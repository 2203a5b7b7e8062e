/*
 * Answers function-permission checks through business roles, running fresh SQL on each call.
 * grants and forbids each return a map from organisation id to its include-sub-org flag text, and
 * the public checks turn a non-empty or matching map into 1 and anything else into 0. Organisation
 * checks go through FunPermRows.matchOrg with the view number, while the dimension checks need the
 * exact id and an organisation dimension type.
 */
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.Map;

import kd.bos.db.SqlBuilder;

/**
 * Function-permission checks through the enabled business roles of a user. A business role
 * holds organisations (t_perm_bizroleorg), grants items directly (t_perm_bizroleperm) or through
 * its enabled common roles (t_perm_bizrolecomrole), and forbids items (t_perm_bizroledisperm).
 * Business roles are scoped by organisation only: for other dimensions they answer nothing.
 */
public class BizRoleFunPermService {

    /**
     * Base join shared by every query, from user to enabled business role to its organisations;
     * callers append the grant or forbid joins after it.
     */
    private static final String USER_ROLE_ORG = "select o.forgid, o.fisincludesuborg from t_perm_userbizrole u"
            + " inner join t_perm_bizrole b on b.fid = u.fbizroleid and b.fenable = '1'"
            + " inner join t_perm_bizroleorg o on o.fid = u.fbizroleid";

    /** The user's enabled business roles (in their validity window), with their orgs. */
    private static SqlBuilder userRoleOrgs(long userId, String join) {
        // The join text must come before " where"; validTime is given the alias u of the user-role
        // rows.
        SqlBuilder sql = new SqlBuilder().append(USER_ROLE_ORG + join + " where u.fuserid = ?", userId);
        FunPermRows.validTime(sql, "u");
        return sql;
    }

    static Map<Long, String> grants(long userId, String appId, String entityNum, String permItemId) {
        // Direct grants, read with the alias prefix p. of t_perm_bizroleperm.
        Map<Long, String> objs = FunPermRows.dimObjs(userRoleOrgs(userId,
                " inner join t_perm_bizroleperm p on p.fid = u.fbizroleid"), "p.", appId, entityNum, permItemId);
        // Grants through contained common roles, counted only when the common role is enabled,
        // read from its permission detail rows with prefix d.
        Map<Long, String> viaComRole = FunPermRows.dimObjs(userRoleOrgs(userId,
                " inner join t_perm_bizrolecomrole c on c.fid = u.fbizroleid"
                + " inner join t_perm_role r on r.fid = c.froleid and r.fenable = '1'"
                + " inner join t_perm_rolepermdetial d on d.froleid = c.froleid"), "d.", appId, entityNum, permItemId);
        return merge(objs, viaComRole);
    }

    static Map<Long, String> forbids(long userId, String appId, String entityNum, String permItemId) {
        return FunPermRows.dimObjs(userRoleOrgs(userId, " inner join t_perm_bizroledisperm p on p.fid = u.fbizroleid"),
                "p.", appId, entityNum, permItemId);
    }

    static Map<Long, String> merge(Map<Long, String> a, Map<Long, String> b) {
        // Copies a so that neither input changes; an id from b overwrites unless a's value is
        // already "1". For example, a={10:"0"} and b={10:"1",20:"0"} give {10:"1",20:"0"}, while
        // a={10:"1"} with b={10:"0"} keeps "1".
        Map<Long, String> result = new HashMap<>(a);
        b.forEach((id, includeSub) -> {
            if (!"1".equals(result.get(id))) {
                result.put(id, includeSub);
            }
        });
        return result;
    }

    private static boolean isOrg(String dimType) {
        // Both spellings of the organisation dimension type are accepted.
        return "bos_org".equals(dimType) || "DIM_ORG".equals(dimType);
    }

    public static int cacheCheckDisPermWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return forbids(userId, appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        return grants(userId, appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static int cacheCheckDisPermWithOrg(long userId, long orgId, String orgViewNumber, String appId,
                                               String entityNum, String permItemId) {
        // The org id and view number go to FunPermRows.matchOrg, and 1 means a forbidding role
        // matches there.
        return FunPermRows.matchOrg(forbids(userId, appId, entityNum, permItemId), orgId, orgViewNumber) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewNumber, String appId,
                                                  String entityNum, String permItemId) {
        return FunPermRows.matchOrg(grants(userId, appId, entityNum, permItemId), orgId, orgViewNumber) ? 1 : 0;
    }

    public static int cacheCheckDisPermWithDim(long userId, long dimObjId, String dimType, String appId,
                                               String entityNum, String permItemId) {
        // A non-organisation type returns 0 without a query; otherwise only an exact id key
        // matches, with no sub-organisation expansion here.
        return isOrg(dimType) && forbids(userId, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId,
                                                  String entityNum, String permItemId) {
        return isOrg(dimType) && grants(userId, appId, entityNum, permItemId).containsKey(dimObjId) ? 1 : 0;
    }

    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        // A non-organisation type gets a new empty map without running a query.
        return isOrg(dimType) ? grants(userId, appId, entityNum, permItemId) : new HashMap<>(0);
    }

    public static Map<Long, String> cacheGetDisPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        return isOrg(dimType) ? forbids(userId, appId, entityNum, permItemId) : new HashMap<>(0);
    }
}
