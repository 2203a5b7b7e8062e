/*
 * Finds conflicts that reach users through user groups holding business roles, reusing the
 * role-to-item map of the business-role checker passed in. findCheckUser picks the groups of roles
 * containing a main item and collects their users. findUserPerm maps each role to its groups'
 * members within the given users and records the role's items for them. findUserPermDimension
 * passes the same map to the shared business-role dimension check.
 */
package kd.bos.permission.service.sod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodSourceType;

/**
 * 用户组业务角色权限冲突
 */
public class PermSodPermItemBizRoleGroupChecker extends AbstractPermSodPermItemChecker {

    // 业务角色检查
    private PermSodPermItemBizRoleChecker bizRoleChecker;

    /**
     * The business-role checker's getBizRoleItemMap must already hold its entries; findCheckUser
     * and findUserPerm return early while it is empty.
     */
    public PermSodPermItemBizRoleGroupChecker(PermSodPermItem basePermItem, PermSodPermItemBizRoleChecker bizRoleChecker) {
        super(basePermItem);
        this.bizRoleChecker = bizRoleChecker;
    }

    @Override
    protected PermSodSourceType getSourceType() {
        return PermSodSourceType.PERM_BUSIROLE;
    }

    /**
     * Roles are the source, but users hold them through a group, hence the group-role type for
     * user permissions.
     */
    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_USRGRPBUSIROLE;
    }

    @Override
    protected void findCheckUser() {
        // Only roles that contain a main item of the rule are used, so only their groups' users
        // become check users.
        Set<Object> roleIds = getRoleContainMainItem(bizRoleChecker.getBizRoleItemMap());
        if (roleIds.isEmpty())
            return;
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleGroupChecker_2", "bos-mservice-permission"));
        // Gets the group-to-role lists from perm_usrgrpbusirole; only the group IDs are used here.
        Map<Long, List<Long>> userGroupBizRoleMap = getRelations("perm_usrgrpbusirole", "usergroup", "bizrole", new QFilter("bizrole", "in", roleIds));
        findUserByGroup(userGroupBizRoleMap.keySet());
    }

    @Override
    protected void findUserPerm(Set<Object> userIds) {
        // 记录直接用户组下的相关用户
        Set<Object> roleIds = bizRoleChecker.getBizRoleItemMap().keySet();
        // Unlike findCheckUser, this uses every role in the map, not only those containing a main
        // item.
        if (roleIds.isEmpty())
            return;
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleGroupChecker_0", "bos-mservice-permission"));
        Map<Long, List<Long>> userGroupBizRoleMap = getRelations("perm_usrgrpbusirole", "usergroup", "bizrole", new QFilter("bizrole", "in", roleIds));
        // Groups with no member in userIds are absent from the result, so only users under check
        // are mapped.
        Map<Long, List<Long>> userGroupBizRoleUserMap = getUserByGroup(userGroupBizRoleMap.keySet(), userIds);
        if (userGroupBizRoleUserMap.isEmpty())
            return;
        for (Entry<Long, List<Long>> entry : userGroupBizRoleUserMap.entrySet()) {
            Long userGroupId = entry.getKey();
            // A group can carry several roles, and each role gets all of the group's members.
            // Group 3 with roles {10, 11} and users {u1, u2} adds u1 and u2 under both roles.
            List<Long> groupRoleIds = userGroupBizRoleMap.get(userGroupId);
            if (groupRoleIds == null)
                continue;
            List<Long> groupUserIds = entry.getValue();
            for (Long groupRoleId : groupRoleIds) {
                roleUserMap.computeIfAbsent(groupRoleId, v -> new HashSet<>(groupUserIds.size())).addAll(groupUserIds);
                // 设置角色包含的权限项信息
                Set<Object> permItemIds = (Set) bizRoleChecker.getBizRoleItemMap().get(groupRoleId);
                // Records every item of the role for every member of the group.
                addAll(groupUserIds, permItemIds);
            }
        }
    }

    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemBizRoleGroupChecker_1", "bos-mservice-permission"));
        // Reuses the parent's business-role dimension check with the shared role-to-item map.
        super.checkBizRolePermDimension(userIds, permItemIds, userPermItemDimMap, bizRoleChecker.getBizRoleItemMap());
    }

}
