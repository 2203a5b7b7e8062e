/*
 * Answers function-permission checks through common roles. For one user, entity and permission
 * item, it collects the dimension objects reached through enabled roles that are assigned either
 * to the user or to a user group he belongs to. grants builds both queries and lets FunPermRows
 * add the dimension-type, validity-window and permission filters, then merges the two object maps.
 * Each public check is a view of that map: whether it is non-empty, whether it matches an org, or
 * whether it holds a key.
 */
package kd.bos.permission.cache;

import java.util.Map;

import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * Function-permission checks through the enabled common roles assigned to a user, or to his user
 * groups, in a dimension object (t_perm_userrole, t_perm_usrgrprole, t_perm_role,
 * t_perm_rolepermdetial). Common roles only grant.
 */
public class CommRoleFunPermService {

    /**
     * Returns object id to include-sub flag ("1" or "0"). The user's own assignments carry the
     * row's include-sub value, but group rows are read with a constant '0', so a group grant never
     * covers the subordinates of its object.
     */
    static Map<Long, String> grants(long userId, String[] dimTypes, String appId, String entityNum, String permItemId) {
        SqlBuilder sql = new SqlBuilder().append("select ur.forgid, ur.fisincludesuborg from t_perm_userrole ur"
                + " inner join t_perm_role r on r.fid = ur.froleid and r.fenable = '1'"
                + " inner join t_perm_rolepermdetial d on d.froleid = ur.froleid where ur.fuserid = ?", userId);
        FunPermRows.dimTypeIn(sql, "ur.fdimtype", dimTypes);
        FunPermRows.validTime(sql, "ur");
        Map<Long, String> objs = FunPermRows.dimObjs(sql, "d.", appId, entityNum, permItemId);
        // roles of the user's groups, on their dimension objects only
        sql = new SqlBuilder().append("select gr.fdimid, '0' from t_perm_usrgrprole gr"
                + " inner join t_sec_usergroupstaff s on s.fusergroupid = gr.fusrgrpid"
                + " inner join t_perm_role r on r.fid = gr.froleid and r.fenable = '1'"
                + " inner join t_perm_rolepermdetial d on d.froleid = gr.froleid where s.fuserid = ?", userId);
        FunPermRows.dimTypeIn(sql, "gr.fdimtype", dimTypes);
        FunPermRows.validTime(sql, "gr");
        return BizRoleFunPermService.merge(objs, FunPermRows.dimObjs(sql, "d.", appId, entityNum, permItemId));
    }

    public static int cacheCheckPermissionWithOutOrg(long userId, String appId, String entityNum, String permItemId) {
        // An empty type array makes dimTypeIn add no dimension-type condition, so a grant on any
        // object of any type answers 1.
        return grants(userId, new String[0], appId, entityNum, permItemId).isEmpty() ? 0 : 1;
    }

    public static int cacheCheckPermissionWithOrg(long userId, long orgId, String orgViewNumber, String appId,
                                                  String entityNum, String permItemId) {
        Map<Long, String> objs = grants(userId, PermCommonUtil.getSuitableDimType("bos_org"), appId, entityNum, permItemId);
        return FunPermRows.matchOrg(objs, orgId, orgViewNumber) ? 1 : 0;
    }

    public static int cacheCheckPermissionWithDim(long userId, long dimObjId, String dimType, String appId,
                                                  String entityNum, String permItemId) {
        return grants(userId, PermCommonUtil.getSuitableDimType(dimType), appId, entityNum, permItemId)
                .containsKey(dimObjId) ? 1 : 0;
    }

    public static Map<Long, String> cacheGetHasPermDimObj(long userId, String dimType, String appId,
                                                          String entityNum, String permItemId) {
        return grants(userId, PermCommonUtil.getSuitableDimType(dimType), appId, entityNum, permItemId);
    }
}
