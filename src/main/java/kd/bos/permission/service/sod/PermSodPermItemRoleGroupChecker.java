/*
 * Extends the role check to roles that users hold through user groups, reusing the role-to-item
 * map of the role checker given to the constructor, so that checker's checkPermItem must run
 * before this one's. checkPermItem maps each user group to those of its roles found in that map
 * and reports whether any group matched. The later steps expand the groups to users through
 * findUserByGroup and getUserByGroup, then give those users the roles' items or the groups'
 * dimensions. The source type is PERM_ROLE like the role checker, while the user-permission source
 * is PERM_USRGRPROLE.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色组
 */
public class PermSodPermItemRoleGroupChecker extends AbstractPermSodPermItemChecker {
	private PermSodPermItemRoleChecker roleChecker;
	/**
	 * Maps user group id to the role ids it holds. It is filled in checkPermItem and read by
	 * findCheckUser and findUserPerm.
	 */
	private Map<Long, Set<Object>> userGroupRoleMap = new HashMap<>(128);

	public PermSodPermItemRoleGroupChecker(PermSodPermItem basePermItem, PermSodPermItemRoleChecker roleChecker) {
		super(basePermItem);
		this.roleChecker = roleChecker;
	}

	@Override
	protected PermSodSourceType getSourceType() {
		return PermSodSourceType.PERM_ROLE;
	}

	@Override
	protected PermSodSourceType getUserPermSourceType() {
		return PermSodSourceType.PERM_USRGRPROLE;
	}

	@Override
	protected boolean checkPermItem() {
		Set<Object> roleIds = roleChecker.getRolePermItemMap().keySet();
		// When the role checker found no roles, no group is queried and the check reports false.
		if (roleIds.isEmpty()) {
			return false;
		}
		String selectFields = "role,usrgrpid";
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter[] filters = {roleFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"PermSodPermItemRoleGroupChecker.checkUserPerm",
				"perm_usrgrprole",
				selectFields, filters, "")) {
			for (Row row : dataSet) {
				// Only roles that are already keys in the role checker's map can appear here,
				// because the query is filtered by those keys.
				userGroupRoleMap.computeIfAbsent(row.getLong("usrgrpid"), v -> new HashSet<>(roleIds.size())).add(row.get("role"));
			}
		}
		// Returns true when at least one group holds at least one of those roles.
		return !userGroupRoleMap.isEmpty();
	}

	@Override
	protected void findCheckUser() {
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleGroupChecker_2", "bos-mservice-permission"));
		// The progress message is sent before the empty check, so it appears even when no role
		// qualifies.
		Set<Object> roleIds = getRoleContainMainItem(roleChecker.getRolePermItemMap());
		if (roleIds.isEmpty()) {
			return;
		}
		Set<Long> groupIds = new HashSet<>(userGroupRoleMap.size());
		// A group qualifies once any of its roles is in roleIds, and the break stops scanning the
		// rest. For example, group g1 with roles {r1,r3} and roleIds {r3} adds g1 once.
		for (Map.Entry<Long, Set<Object>> entry : userGroupRoleMap.entrySet()) {
			for (Object roleId : entry.getValue()) {
				if (roleIds.contains(roleId)) {
					groupIds.add(entry.getKey());
					break;
				}
			}
		}
		findUserByGroup(groupIds);
	}

	@Override
	protected void findUserPerm(Set<Object> userIds) {
		Set<Object> roleIds = roleChecker.getRolePermItemMap().keySet();
		if (roleIds.isEmpty()) {
			return;
		}
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleGroupChecker_0", "bos-mservice-permission"));
		// Gives group id to member user ids, limited to userIds.
		Map<Long, List<Long>> userGroupRoleUserMap = getUserByGroup(userGroupRoleMap.keySet(), userIds);
		for (Map.Entry<Long, List<Long>> entry : userGroupRoleUserMap.entrySet()) {
			Long userGroupId = entry.getKey();
			Set<Object> groupRoleIds = userGroupRoleMap.get(userGroupId);
			if (groupRoleIds == null) {
				continue;
			}
			List<Long> groupUserIds = entry.getValue();
			for (Object groupRoleId : groupRoleIds) {
				Set<Object> permItemIds = roleChecker.getRolePermItemMap().get(groupRoleId);
				// Every role of the group passes its item set to addAll for all of the group's
				// users at once.
				addAll(groupUserIds, permItemIds);
			}
		}
	}

	@Override
	protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds,
			Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
		Map<Object, Set<Object>> checkRolePermItemMap = filterRolePermItem(roleChecker.getRolePermItemMap(), permItemIds);
		if (checkRolePermItemMap.isEmpty()) {
			return;
		}
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleGroupChecker_1", "bos-mservice-permission"));
		Set<Object> roleIds = checkRolePermItemMap.keySet();
		addAllUserGroupRoleItemDim(userPermItemDimMap, userIds, permItemIds, roleIds);
	}
	
	private void addAllUserGroupRoleItemDim(
			Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
			Set<Object> userIds,
			Set<Object> permItemIds,
			Set<Object> roleIds) {
		// The group dimension query has no user filter, and users are limited only afterwards
		// through getUserByGroup with userIds.
		Map<Long, Map<Object, PermSodSet>> userGroupRoleDimMap = getUserGroupPermByRole(roleIds);
		Map<Long, List<Long>> userGroupRoleUserMap = getUserByGroup(userGroupRoleDimMap.keySet(), userIds);
		for (Map.Entry<Long, Map<Object, PermSodSet>> entry : userGroupRoleDimMap.entrySet()) {
			Long userGroupId = entry.getKey();
			List<Long> groupUserIds = userGroupRoleUserMap.get(userGroupId);
			// Groups with no matching users are skipped, so their dimensions are never attributed.
			if (CollectionUtils.isEmpty(groupUserIds)) {
				continue;
			}
			Map<Object, PermSodSet> roleDimMap = entry.getValue();
			for (Long userId : groupUserIds) {
				// Each member gets the whole role-dimension map of its group, checked against
				// permItemIds by addUserRoleItemDim.
				addUserRoleItemDim(userPermItemDimMap, userId, permItemIds, roleChecker.getRolePermItemMap(), roleDimMap);
			}
		}
	}
	
	private Map<Long, Map<Object, PermSodSet>> getUserGroupPermByRole(Set<Object> roleIds) {
		if (roleIds.isEmpty()) {
			return new HashMap<>(0);
		}
		String selectFields = "role,usrgrpid,dimtype,dimid,includesub";
		Map<Long, Map<Object, PermSodSet>> userGroupRoleDimMap = new HashMap<>(64);
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter[] filters = {roleFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"PermSodPermItemRoleGroupChecker.getUserGroupPermByRole",
				"perm_usrgrprole",
				selectFields, filters, "")) {
			for (Row row : dataSet) {
				Map<Object, PermSodSet> roleDimMap = userGroupRoleDimMap.computeIfAbsent(row.getLong("usrgrpid"), v -> new HashMap<>(roleIds.size()));
				// One dimension is added per row, so several rows for the same group and role
				// accumulate in one PermSodSet.
				roleDimMap.computeIfAbsent(row.get("role"), v -> new PermSodSet()).add(createDimension(row));
			}
		}
		return userGroupRoleDimMap;
	}
}
