/*
 * Loads users' common-role assignments on isolation dimensions from perm_userrole_multype. Rows
 * are filtered by roles, users, dimension ids and types, and optionally by source business roles,
 * then grouped under a composite key.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 用户在隔离维度上的通用角色分配（perm_userrole_multype）帮助类
 */
public class OrgUserHelper {

    /**
     * 按角色、用户、隔离维度ID、隔离维度类型取分配，key 为 roleId@@userId@@dimId@@dimType
     *
     * @param roleIds  角色ID
     * @param bizRoleIds 来源业务角色ID，为空不过滤
     * @param userIds  用户ID
     * @param dimIds   隔离维度ID
     * @param dimTypes 隔离维度类型
     */
    public static Map<String, List<DynamicObject>> getByDimAndOtherMap(Set<String> roleIds, Set<Long> bizRoleIds,
                                                                       Set<Long> userIds, Set<Long> dimIds,
                                                                       Set<String> dimTypes) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("role", "in", roleIds));
        filters.add(new QFilter("user", "in", userIds));
        filters.add(new QFilter("itemclass", "in", dimIds));
        filters.add(new QFilter("itemclasstypefield", "in", dimTypes));
        // A null or empty bizRoleIds skips this condition; the other four are always applied.
        if (!CollectionUtils.isEmpty(bizRoleIds)) {
            filters.add(new QFilter("bizroleid", "in", bizRoleIds));
        }
        Map<String, List<DynamicObject>> map = new HashMap<>(8);
        DynamicObject[] rows = BusinessDataServiceHelper.load("perm_userrole_multype",
                "id, role, user, itemclass, itemclasstypefield, includesuborg, starttime, endtime, source, bizroleid, fromtypedesc",
                filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            // The key uses role_id as a string and the user and dimension ids as longs, e.g.
            // "R1@@100@@200@@bos_org".
            String key = row.getString("role_id") + "@@" + row.getLong("user_id") + "@@" + row.getLong("itemclass_id")
                    + "@@" + row.getString("itemclasstypefield");
            // Several rows can share a key, for example with different time ranges or sources, so
            // each key holds a list.
            map.computeIfAbsent(key, k -> new ArrayList<>(1)).add(row);
        }
        return map;
    }
}
