/*
 * Finds users affected by business roles whose disabled-permission entries match the rule's items,
 * and supplies those entries' dimensions for each user. checkPermItem must run first. Its helper
 * getDisabledPerm queries perm_busirole and fills disabledBizRolePermMap, which maps each role to
 * its disabled item IDs. checkPermItem then loads the users of those roles into
 * disabledUserBizRoleMap, narrowed to userRange. findUserPermDimension reads
 * disabledBizRolePermMap and disabledUserBizRoleMap to pair users with the roles they hold,
 * reloads those roles' disabled entries with their org dimensions, and merges them into the
 * caller's per-user map.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务角色禁用权限冲突
 */
public class PermSodPermItemBizRoleDisableChecker extends AbstractPermSodPermItemChecker {

    // Long-业务角色ID，Object-权限项ID
    private Map<Long, Set<Object>> disabledBizRolePermMap = new HashMap<>(128);

    // Long-用户ID，Long-业务角色ID
    private Map<Long, Set<Long>> disabledUserBizRoleMap = new HashMap<>(128);

    /**
     * userRange is taken from the check user set, which PermSodPermItemDirectChecker.checkPermItem
     * fills with users holding a main item; if it is null, checkPermItem keeps every user of the
     * roles.
     */
    public PermSodPermItemBizRoleDisableChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
        this.userRange = basePermItem.getCheckUserIds(); // 记录涉及的用户ID，用于二次过滤
    }

    @Override
    protected PermSodSourceType getSourceType() {
        return PermSodSourceType.PERM_BUSIROLE;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_BUSIROLE;
    }

    /**
     * Returns false when no role disables a matching item or no user holds such a role. It returns
     * true otherwise, even if the userRange filter leaves disabledUserBizRoleMap empty.
     */
    @Override
    protected boolean checkPermItem() {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleDisableChecker_0", "bos-mservice-permission"));
        Set<String> bizRoleIds = new HashSet<>(128); // 记录禁用权限所在角色ID
        getDisabledPerm(bizRoleIds);
        if (bizRoleIds.isEmpty())
            return false;

        // 查找禁用权限的角色用户
        Map<String, Set<Long>> userIdSetMap = PermBusiRoleHelper.getUserIdSetMap(bizRoleIds, "id");
        if (userIdSetMap.isEmpty())
            return false;

        // Turns role-to-users into user-to-roles, so a user in roles 5 and 9 ends up as {user: {5,
        // 9}}; role keys arrive as strings, hence Long.valueOf.
        for (Entry<String, Set<Long>> entry : userIdSetMap.entrySet()) {
            Long bizRoleId = Long.valueOf(entry.getKey());
            Set<Long> userIds = entry.getValue();
            for (Long userId : userIds) {
                disabledUserBizRoleMap.computeIfAbsent(userId, v -> new HashSet<>(1024)).add(bizRoleId);
            }
        }
        // 判断是否采用二次过滤
        if (userRange != null) {
            // retainAll on the key set drops the whole entry of every user outside userRange.
            disabledUserBizRoleMap.keySet().retainAll(userRange);
        }
        return true;
    }

    /**
     * 获取角色中禁用的权限项
     * 
     * @param bizRoleIds 记录禁用权限所在的业务角色ID
     */
    private void getDisabledPerm(Set<String> bizRoleIds) {
        // 查询禁用权限项
        Set<String> permItemIds = basePermItem.getPermItemIds();
        // The aliases give these rows the bizapp, entitytype and permitem column names that the
        // perm_userpermdetail queries select, since the same getPermItemId reads both kinds of
        // row.
        String selectFields = "id,bizroledisperm.bizappforbid bizapp,bizroledisperm.entitytypeforbid entitytype,bizroledisperm.permitemforbid permitem";
        // The item, app and entity-type conditions are joined with AND, so a role must match all
        // three lists of basePermItem.
        QFilter permItemFilter = new QFilter("bizroledisperm.permitemforbid", "in", permItemIds);
        permItemFilter = permItemFilter.and(new QFilter("bizroledisperm.bizappforbid", "in", basePermItem.getAppIds()));
        permItemFilter = permItemFilter.and(new QFilter("bizroledisperm.entitytypeforbid", "in", basePermItem.getEntityTypeIds()));
        QFilter[] filters = {permItemFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodUserBizRoleDisablePermItem.getDisabledPerm",
                "perm_busirole", selectFields, filters, "")) {
            for (Row row : dataSet) {
                // Rows for which getPermItemId gives null are skipped, so their role is neither
                // collected nor mapped.
                Object permItemId = getPermItemId(basePermItem, row);
                if (permItemId == null)
                    continue;
                // The role ID is kept twice: as a string for PermBusiRoleHelper and as a Long key
                // in disabledBizRolePermMap. A role with two matching entries gets both item IDs
                // in its set.
                bizRoleIds.add(row.getString("id"));
                // 组织权限项结果
                disabledBizRolePermMap.computeIfAbsent(row.getLong("id"), v -> new HashSet<>(permItemIds.size())).add(permItemId);
            }
        }
    }

    /**
     * Each user of a role that disables rule items holds those items as disabled.
     */
    @Override
    protected void findUserPerm(Set<Object> userIds) {
        for (Object userId : userIds) {
            for (Long bizRoleId : disabledUserBizRoleMap.getOrDefault(userId, new HashSet<>(0))) {
                addAll((Long) userId, disabledBizRolePermMap.get(bizRoleId));
            }
        }
    }

    /**
     * Relies on disabledBizRolePermMap filled by checkPermItem; while it is empty no user is
     * paired and nothing is added.
     */
    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        // 查找用户直接角色权限中禁用角色用户
        Map<Object, Set<Object>> bizRoleUserMap = new HashMap<>(disabledBizRolePermMap.size());
        // params[0] is stored as the user key and params[1] is matched as an item ID. Each pair is
        // recorded under every disabled role the user holds whose set contains that item, so u1
        // holding role 7, which disables {A, B}, and the pair (u1, A) give {7: {u1}}.
        filterUserPerm(userIds, permItemIds, params -> {
            for (Entry<Long, Set<Object>> entry : disabledBizRolePermMap.entrySet()) {
                Object bizRoleId = entry.getKey();
                Set<Object> rolePermItemIds = entry.getValue();
                if (rolePermItemIds.contains(params[1]) && disabledUserBizRoleMap.getOrDefault(params[0], new HashSet<>(0)).contains(bizRoleId)) {
                    bizRoleUserMap.computeIfAbsent(bizRoleId, v -> new HashSet<>(userIds.size())).add(params[0]);
                }
            }
            return true;
        });
        if (bizRoleUserMap.isEmpty())
            return;
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleDisableChecker_2", "bos-mservice-permission"));
        // Dimensions are reloaded only for roles that got at least one user, and this query also
        // reads the roles' org entries.
        Map<Object, Map<Object, PermSodSet>> bizRoleDisablePermMap = getDisabledPermDimension(bizRoleUserMap.keySet());
        if (bizRoleDisablePermMap.isEmpty())
            return;

        for (Entry<Object, Map<Object, PermSodSet>> entry : bizRoleDisablePermMap.entrySet()) {
            // Roles returned by the query that have no paired users are skipped.
            Set<Object> disabledBizRoleUserIds = bizRoleUserMap.get(entry.getKey());
            if (disabledBizRoleUserIds == null)
                continue;

            Map<Object, PermSodSet> permSodSetMap = entry.getValue();
            for (Object disabledBizRoleUserId : disabledBizRoleUserIds) {
                for (Entry<Object, PermSodSet> pEntry : permSodSetMap.entrySet()) {
                    // Every paired user of the role receives the dimension set of each of that
                    // role's disabled items; with 2 users and 3 items that is 6 addAll calls.
                    dimensionAdder.addAll(userPermItemDimMap, disabledBizRoleUserId, pEntry.getKey(), pEntry.getValue());
                }
            }
        }
    }

    /**
     * 查找禁用权限维度
     * 
     * @param bizRoleIds 角色ID，Object-角色ID
     * @return Map, Object-角色ID，Map-Object-权限项ID，PermSodSet-维度
     */
    private Map<Object, Map<Object, PermSodSet>> getDisabledPermDimension(Set<Object> bizRoleIds) {
        Map<Object, Map<Object, PermSodSet>> roleDisablePermMap = new HashMap<>(bizRoleIds.size());
        // 查询禁用权限项
        String selectFields =
            "id,bizroledisperm.bizappforbid bizapp,bizroledisperm.entitytypeforbid entitytype,bizroledisperm.permitemforbid permitem,org_entry.dimentitynum dimtype,org_entry.dim_num dimid,org_entry.isincludesuborg_visible includesub";
        // The query filters on role ID alone, so items outside the rule are dropped only where
        // getPermItemId yields null.
        QFilter idFilter = new QFilter("id", "in", bizRoleIds);
        QFilter[] filters = {idFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodUserBizRoleDisablePermItem.getDisabledPermDimension", "perm_busirole", selectFields, filters,
            "")) {
            for (Row row : dataSet) {
                Object permItemId = getPermItemId(basePermItem, row);
                if (permItemId == null)
                    continue;
                Map<Object, PermSodSet> permDimMap = roleDisablePermMap.computeIfAbsent(row.get("id"), v -> new HashMap<>(4));
                // Each row adds one dimension, built from its own columns, to the item's
                // PermSodSet under its role.
                permDimMap.computeIfAbsent(permItemId, v -> new PermSodSet()).add(createDimension(row));
            }
        }
        // Empty when no row had a recognized item; the caller then returns without adding
        // anything.
        return roleDisablePermMap;
    }
}
