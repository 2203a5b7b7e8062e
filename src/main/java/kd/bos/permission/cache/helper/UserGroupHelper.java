/*
 * Reads user-group data: membership rows, the apps and entities a group reaches through its roles,
 * and groups looked up by a chosen field. Membership comes from the bos_usergroupstaff entity as
 * UsrGrpUser values, whose equality over all three fields makes the result set drop repeated rows.
 * The app-entity map joins group roles to role permission details in one SQL query on the
 * permission route.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组数据帮助类
 */
public class UserGroupHelper {

    /**
     * 用户组中的用户关系（用户组、用户、来源类型），usrGrpIds、userIds 为 null 时不按其过滤
     */
    public static Set<UsrGrpUser> getUsrGrpUserList(Set<Long> usrGrpIds, Set<Long> userIds) {
        List<QFilter> filters = new ArrayList<>(2);
        // A null set adds no filter; with both null the query has no condition and returns every
        // membership row.
        if (null != usrGrpIds) {
            filters.add(new QFilter("usergroup", "in", usrGrpIds));
        }
        if (null != userIds) {
            filters.add(new QFilter("user", "in", userIds));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_usergroupstaff", "usergroup, user, from_type",
                filters.toArray(new QFilter[0]));
        Set<UsrGrpUser> result = new HashSet<>(rows.size());
        for (DynamicObject row : rows) {
            result.add(new UsrGrpUser(row.getLong("usergroup"), row.getLong("user"), row.getString("from_type")));
        }
        return result;
    }

    /**
     * 用户组通过其角色授予的应用及实体：用户组ID -> 应用ID -> 实体编码
     */
    public static Map<Long, Map<String, Set<String>>> getUsrGrpIdAppEntSetMap(Set<Long> usrGrpIds) {
        Map<Long, Map<String, Set<String>>> result = new HashMap<>(8);
        if (null == usrGrpIds || usrGrpIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // distinct keeps one row per group, app and entity even when several roles of the group
        // grant the same entity.
        sql.append("select distinct a.fusrgrpid, b.fbizappid, b.fentitytypeid from t_perm_usrgrprole a ");
        sql.append("inner join t_perm_rolepermdetial b on a.froleid = b.froleid ");
        // The where keyword travels in the field argument of appendIn, so the in-condition follows
        // it directly.
        sql.appendIn("where a.fusrgrpid", usrGrpIds.toArray());
        return DB.query(DBRoute.permission, sql, rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getLong("fusrgrpid"), k -> new HashMap<>(8))
                        .computeIfAbsent(rs.getString("fbizappid"), k -> new HashSet<>(8))
                        .add(rs.getString("fentitytypeid"));
            }
            // The handler returns the same map it filled, and DB.query passes that back as the
            // method's result.
            return result;
        });
    }

    /**
     * 按ID、编码或名称查询用户组，key 为 keyField 的值
     */
    public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> keys, String keyField) {
        Map<String, Set<UsrGrp>> map = new HashMap<>(8);
        if (CollectionUtils.isEmpty(keys)) {
            return map;
        }
        // keyField is added to the selected columns so its value can be read back as the map key.
        for (DynamicObject one : QueryServiceHelper.query("bos_usrgrp", "id, name, " + keyField,
                new QFilter(keyField, "in", keys).toArray())) {
            UsrGrp usrGrp = new UsrGrp();
            usrGrp.setUserGroupId(one.getLong("id"));
            usrGrp.setUserGroupName(one.getString("name"));
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2)).add(usrGrp);
        }
        return map;
    }
}
