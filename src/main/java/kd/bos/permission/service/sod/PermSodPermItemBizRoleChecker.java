/*
 * Finds conflicts that come from business roles for the rule in basePermItem, building
 * bizRoleItemMap (business role → rule items it grants). It relies on a PermSodPermItemRoleChecker
 * whose role-to-item map is already filled. checkPermItem first examines business roles linked to
 * those common roles, then business roles granted items directly. Each time it drops the items a
 * role forbids before calling checkEntityRisk. findCheckUser picks the users of roles holding a
 * main item, findUserPerm records which users hold each role's items, and findUserPermDimension
 * hands bizRoleItemMap to the shared dimension check.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分记录权限项 -- 业务角色权限校验
 *
 */
public class PermSodPermItemBizRoleChecker extends AbstractPermSodPermItemChecker {

    /**
     * Supplies the common-role to item map that the common-role step reads. It must already be
     * filled when checkPermItem runs.
     */
    private PermSodPermItemRoleChecker roleChecker;
    /**
     * 业务角色实体权限
     */
    private Map<Object, Set<Object>> bizRoleItemMap = new HashMap<>(128);

    public PermSodPermItemBizRoleChecker(PermSodPermItem basePermItem, PermSodPermItemRoleChecker roleChecker) {
        super(basePermItem);
        this.roleChecker = roleChecker;
    }

    @Override
    protected PermSodSourceType getSourceType() {
        // Risks are attributed to the business role itself, while user permissions are attributed
        // to the user-to-business-role assignment.
        return PermSodSourceType.PERM_BUSIROLE;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_USERBIZROLE;
    }

    @Override
    protected boolean checkPermItem() {
        reporter.addProgressMessage(
                ResManager.getKDString("PermSodPermItemBizRoleChecker_0", "bos-mservice-permission", new Object[0]));
        // The order matters: checkBizRoleAddedPerm excludes every role already in bizRoleItemMap,
        // so roles found through common roles are not loaded twice.
        checkBizRolePermByRole();
        checkBizRoleAddedPerm();
        return true;
    }

    /**
     * 1.2 检查常规角色关联的业务角色权限
     */
    private Set<Object> checkBizRolePermByRole() {
        // Without any common role holding rule items, no business role can inherit them, so this
        // step is skipped.
        if (roleChecker.getRolePermItemMap().isEmpty()) {
            return new HashSet<>(0);
        }
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleChecker_1", "bos-mservice-permission", new Object[0]));
        Set<Object> checkBizRoleIds = getBizRoleIds(roleChecker.getRolePermItemMap().keySet());
        return checkBizRolePerm(checkBizRoleIds);
    }

    private Set<Object> checkBizRolePerm(Set<Object> bizRoleIds) {
        if (bizRoleIds.isEmpty()) {
            return new HashSet<>(0);
        }
        // 1. 获取业务角色禁用和扩展的分记录权限项
        Map<Object, Set<Object>> bizRoleDeletePermMap = new HashMap<>(bizRoleIds.size());
        // Forbidden items are gathered first, so that both the extension step and the common-role
        // step can subtract them per role.
        getBizRoleDisablePerm(bizRoleIds, bizRoleDeletePermMap);
        getBizRoleExtendPerm(bizRoleIds, bizRoleDeletePermMap);
        // 2. 获取业务角色关联常规角色的权限项
        addBizRoleCommonRolePerm(bizRoleIds, bizRoleDeletePermMap);
        // The unchecked cast reads the plan's business-role filter. checkEntityRisk then runs over
        // the whole accumulated bizRoleItemMap, not only the roles passed in.
        Set<Object> bizRoleRange = (Set<Object>)basePermItem.getPlan().getPkFilters().get(PermSodSourceType.PERM_BUSIROLE);
        checkEntityRisk(bizRoleItemMap, bizRoleRange);
        return bizRoleIds;
    }

    private void getBizRoleDisablePerm(Set<Object> bizRoleIds, Map<Object, Set<Object>> bizRoleDeletePermMap) {
        // The aliases bizapp, entitytype and permitem let getBizRoleEntryPerm read forbidden and
        // granted entries with the same column names.
        String selectFields = "id,bizroledisperm.bizappforbid bizapp,bizroledisperm.entitytypeforbid entitytype,bizroledisperm.permitemforbid permitem";
        QFilter filter = new QFilter("bizroledisperm.bizappforbid", "in", basePermItem.getAppIds());
        filter = filter.and(new QFilter("bizroledisperm.entitytypeforbid", "in", basePermItem.getEntityTypeIds()));
        filter = filter.and(new QFilter("bizroledisperm.permitemforbid", "in", basePermItem.getPermItemIds()));
        // Forbidden entries are written into the deletion map as the target, with no deletion map
        // of their own to filter by.
        getBizRoleEntryPerm(bizRoleIds, bizRoleDeletePermMap, selectFields, filter, null);
    }

    private void getBizRoleExtendPerm(Set<Object> bizRoleIds, Map<Object, Set<Object>> bizRoleDeletePermMap) {
        String selectFields = "id,bizroleperm.bizapp bizapp,bizroleperm.entitytype entitytype,bizroleperm.permitem permitem";
        QFilter filter = new QFilter("bizroleperm.bizapp", "in", basePermItem.getAppIds());
        filter = filter.and(new QFilter("bizroleperm.entitytype", "in", basePermItem.getEntityTypeIds()));
        filter = filter.and(new QFilter("bizroleperm.permitem", "in", basePermItem.getPermItemIds()));
        // Granted entries go straight into the field map, minus the items each role forbids.
        getBizRoleEntryPerm(bizRoleIds, bizRoleItemMap, selectFields, filter, bizRoleDeletePermMap);
    }

    /**
     * The map parameter named bizRoleItemMap is the target the caller chooses and hides the field
     * of the same name.
     */
    private void getBizRoleEntryPerm(Set<Object> bizRoleIds, Map<Object, Set<Object>> bizRoleItemMap,
        String selectFields, QFilter filter, Map<Object, Set<Object>> bizRoleDeletePermMap) {

        QFilter idFilter = new QFilter("id", "in", bizRoleIds);
        if (filter != null) {
            idFilter = idFilter.and(filter);
        }

        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection bizRoleCol =
            QueryServiceHelper.query("perm_busirole", selectFields, filters);
        if (CollectionUtils.isEmpty(bizRoleCol)) {
            return;
        }
        for (DynamicObject bizRoleObj : bizRoleCol) {
            Object bizRoleId = bizRoleObj.get("id");
            String appId = bizRoleObj.getString("bizapp");
            String entityTypeId = bizRoleObj.getString("entitytype");
            String permItemId = bizRoleObj.getString("permitem");
            // 无权限对象的过滤
            Object itemId = basePermItem.getId(appId, entityTypeId, permItemId);
            // Combinations basePermItem does not know are not part of the rule and are skipped.
            if (itemId == null) {
                continue;
            }
            if (bizRoleDeletePermMap != null) {
                // 过滤业务角色禁用的权限项
                Set<Object> deletePermIds = bizRoleDeletePermMap.get(bizRoleId);
                // Example: role R grants A and B but forbids B, so only A is added for R.
                if (deletePermIds != null && deletePermIds.contains(itemId)) {
                    continue;
                }
            }
            // 添加业务角色包含的权限项
            bizRoleItemMap.computeIfAbsent(bizRoleId, v -> new HashSet<>(bizRoleCol.size())).add(itemId);
        }
    }

    private void addBizRoleCommonRolePerm(Set<Object> bizRoleIds, Map<Object, Set<Object>> bizRoleDeletePermMap) {
        // No common role carries rule items, so none can pass through to a business role.
        if (roleChecker.getRolePermItemMap().isEmpty()) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", bizRoleIds);
        // Only links to common roles that hold rule items are read, through
        // role_entry.role_visible.
        QFilter roleFilter = new QFilter("role_entry.role_visible", "in", roleChecker.getRolePermItemMap().keySet());
        QFilter[] filters = new QFilter[] {idFilter, roleFilter};
        String selectFields = "id,role_entry.role_visible role_visible";
        DynamicObjectCollection bizRoleCol =
            QueryServiceHelper.query("perm_busirole", selectFields, filters);
        if (CollectionUtils.isEmpty(bizRoleCol)) {
            return;
        }
        for (DynamicObject bizRoleObj : bizRoleCol) {
            Object bizRoleId = bizRoleObj.get("id");
            Object roleId = bizRoleObj.get("role_visible");
            Set<Object> itemIds = roleChecker.getRolePermItemMap().get(roleId);
            if (CollectionUtils.isEmpty(itemIds)) {
                continue;
            }
            // 如果业务角色自身有排除的权限项，则清除该权限数据
            if (bizRoleDeletePermMap != null) {
                Set<Object> deletePermIds = bizRoleDeletePermMap.get(bizRoleId);
                if (deletePermIds != null) {
                    // Example: common role items {A,B} with B forbidden by the business role leave
                    // {A} to add. The role checker's set stays whole for the role's other holders.
                    itemIds = new HashSet<>(itemIds);
                    itemIds.removeAll(deletePermIds);
                }
            }
            // A role left with no items after removal gets no entry, which keeps it out of the
            // "not in" filter in checkBizRoleAddedPerm.
            if (!itemIds.isEmpty()) {
                bizRoleItemMap.computeIfAbsent(bizRoleId, v -> new HashSet<>(bizRoleCol.size())).addAll(itemIds);
            }
        }
    }

    /**
     * 1.3 查询直接分配了权限项的业务角色
     */
    private void checkBizRoleAddedPerm() {
        reporter.addProgressMessage(
                ResManager.getKDString("PermSodPermItemBizRoleChecker_2", "bos-mservice-permission", new Object[0]));

        QFilter permItemFilter = new QFilter("bizroleperm.permitem", "in", basePermItem.getPermItemIds());
        permItemFilter = permItemFilter.and(new QFilter("bizroleperm.bizapp", "in", basePermItem.getAppIds()));
        permItemFilter =
            permItemFilter.and(new QFilter("bizroleperm.entitytype", "in", basePermItem.getEntityTypeIds()));
        // Roles already collected are excluded so only business roles granted items directly are
        // added here.
        if (!bizRoleItemMap.isEmpty()) {
            permItemFilter = permItemFilter.and(new QFilter("id", "not in", bizRoleItemMap.keySet()));
        }
        // Selects role ids with the query filter, then reuses the same forbid, extend and
        // common-role pass as the first step.
        checkBizRolePerm(getBizRoleIds(permItemFilter));
    }

    /**
     * 步骤2，查询拥有主权限项业务角色的用户
     */
    @Override
    protected void findCheckUser() {
        // Only roles holding a main item can start a conflict, so only their users are checked.
        Set<Object> roleIds = getRoleContainMainItem(bizRoleItemMap);
        if (roleIds.isEmpty()) {
            return;
        }
        reporter.addProgressMessage(
                ResManager.getKDString("PermSodPermItemBizRoleChecker_5", "bos-mservice-permission", new Object[0]));
        QFilter filter = new QFilter("bizrole", "in", roleIds);
        addUserRangeFilter(filter);
        // getRelations groups the user ids by business role; only the users are kept here.
        Map<Long, List<Long>> bizRoleUserMap =
            getRelations("perm_userbizrole", "bizrole", "user", filter);
        for (Map.Entry<Long, List<Long>> entry : bizRoleUserMap.entrySet()) {
            basePermItem.getCheckUserIds().addAll(entry.getValue());
        }
    }

    @Override
    protected void findUserPerm(Set<Object> userIds) {
        // 1. 查询角色拥有的用户
        Set<Object> roleIds = bizRoleItemMap.keySet();
        // bizRoleItemMap is filled only by checkPermItem, so with no roles there are no user
        // permissions to record.
        if (roleIds.isEmpty()) {
            return;
        }
        reporter.addProgressMessage(
                ResManager.getKDString("PermSodPermItemBizRoleChecker_3", "bos-mservice-permission", new Object[0]));
        QFilter filter = new QFilter("bizrole", "in", roleIds);
        // Limits the assignments to the users under check, rather than every holder of the roles.
        filter = filter.and(new QFilter("user", "in", userIds));
        Map<Long, List<Long>> bizRoleUserMap =
            getRelations("perm_userbizrole", "bizrole", "user", filter);
        if (bizRoleUserMap.isEmpty()) {
            return;
        }
        for (Map.Entry<Long, List<Long>> entry : bizRoleUserMap.entrySet()) {
            Long roleId = entry.getKey();
            List<Long> roleUserIds = entry.getValue();
            // Every user of the role is given all of that role's rule items. roleUserMap keeps the
            // role-to-users link for later dimension checks.
            addAll(roleUserIds, bizRoleItemMap.get(roleId));
            roleUserMap.computeIfAbsent(roleId, v -> new HashSet<>(roleUserIds.size())).addAll(roleUserIds);
        }
    }

    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleChecker_4", "bos-mservice-permission", new Object[0]));
        // The dimension check reads bizRoleItemMap together with the roleUserMap filled by
        // findUserPerm, so findUserPerm should run first.
        super.checkBizRolePermDimension(userIds, permItemIds, userPermItemDimMap, bizRoleItemMap);
    }

    public Map<Object, Set<Object>> getBizRoleItemMap() {
        // Returns the field itself, so callers see, and can change, the same map this checker
        // uses.
        return bizRoleItemMap;
    }
}
