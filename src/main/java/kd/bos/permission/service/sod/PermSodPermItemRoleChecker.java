/*
 * Collects which permission items each enabled role grants within the item's apps, entity types
 * and item ids, and keeps that in rolePermItemMap. checkPermItem fills the map and must run first,
 * because findCheckUser, findUserPerm and findUserPermDimension only read it when they query
 * user-role rows in perm_userrole_multype. The role group checker reads the same map through
 * getRolePermItemMap, so it also depends on this checker's checkPermItem having run. Dimension
 * rows are grouped per user and role into PermSodSet values before being merged into the caller's
 * map.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 角色
 */
public class PermSodPermItemRoleChecker extends AbstractPermSodPermItemChecker {
	/**
	 * Maps role id to permission item ids. It is written only by checkPermItem and is shared
	 * through getRolePermItemMap, so calling checkPermItem again adds to the existing contents
	 * instead of replacing them.
	 */
	private Map<Object, Set<Object>> rolePermItemMap = new HashMap<>(128);

	public PermSodPermItemRoleChecker(PermSodPermItem basePermItem) {
		super(basePermItem);
	}

	@Override
	protected PermSodSourceType getSourceType() {
		return PermSodSourceType.PERM_ROLE;
	}

	@Override
	protected PermSodSourceType getUserPermSourceType() {
		return PermSodSourceType.PERM_USERROLE;
	}

	@Override
	protected boolean checkPermItem() {
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleChecker_0", "bos-mservice-permission"));
		QFilter roleFilter = getRoleFilter();
		if (roleFilter != null) {
			// 角色-应用-实体 对应功能权限
			String selectProperties = "role,bizapp,entity entitytype,permitem";
			QFilter appFilter = new QFilter("bizapp", "in", basePermItem.getAppIds());
			QFilter entityFilter = new QFilter("entity", "in", basePermItem.getEntityTypeIds());
			QFilter permItemFilter = new QFilter("permitem", "in", basePermItem.getPermItemIds());
			QFilter[] filters = {appFilter, entityFilter, permItemFilter, roleFilter};
			
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(
					"PermSodPermItemRoleChecker.check",
					"perm_rolefuncperm",
					selectProperties, filters, "")) {
				for (Row row : dataSet) {
					// Rows for which getPermItemId returns null are skipped, so a role whose rows
					// are all skipped never becomes a key.
					Object permItemId = getPermItemId(basePermItem, row);
					if (permItemId == null) {
						continue;
					}
					Object roleId = row.get("role");
					// For example, rows (r1,p1), (r1,p2), (r2,p1) give {r1:[p1,p2], r2:[p1]}, and
					// repeated rows collapse because the values are sets.
					rolePermItemMap.computeIfAbsent(roleId, v -> new HashSet<>(128)).add(permItemId);
				}
			}
		}
		// The plan's PERM_ROLE key filter is passed with the map to checkEntityRisk, and that
		// call's boolean becomes this method's result.
		Set<Object> roleRange = basePermItem.getPlan().getPkFilters().get(PermSodSourceType.PERM_ROLE);
		return checkEntityRisk(rolePermItemMap, roleRange);
	}
	
	private QFilter getRoleFilter() {
		// Restricts the function-permission query to rows whose role is enabled.
		return new QFilter("role.enable", "=", Boolean.TRUE);
	}

	@Override
	protected void findCheckUser() {
		// Only the roles chosen by getRoleContainMainItem are used to look up users, and when it
		// returns none no user is added.
		Set<Object> roleIds = getRoleContainMainItem(rolePermItemMap);
		if (roleIds.isEmpty()) {
			return;
		}
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleChecker_3", "bos-mservice-permission"));
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		// The role filter is given to addUserRangeFilter before it is placed in the array, so any
		// narrowing made there reaches the query.
		addUserRangeFilter(roleFilter);
		QFilter[] filters = {roleFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"PermSodPermItemRoleChecker.findCheckUser",
				"perm_userrole_multype",
				"user", filters, "")) {
			for (Row row : dataSet) {
				// User ids are added as Long values into the item's shared check-user set.
				basePermItem.getCheckUserIds().add(row.getLong("user"));
			}
		}
	}

	@Override
	protected void findUserPerm(Set<Object> userIds) {
		// Uses every role in the map, not only those that getRoleContainMainItem would pick.
		Set<Object> roleIds = rolePermItemMap.keySet();
		if (roleIds.isEmpty()) {
			return;
		}
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleChecker_1", "bos-mservice-permission"));
		String selectFields = "role,user";
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = {roleFilter, userFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"PermSodPermItemRoleChecker.checkUserPerm",
				"perm_userrole_multype",
				selectFields, filters, "")) {
			for (Row row : dataSet) {
				// Each user-role row passes that role's whole item set to addAll for the user, so
				// a user with several roles receives each role's set in turn.
				Set<Object> permItems = rolePermItemMap.get(row.get("role"));
				addAll(row.getLong("user"), permItems);
			}
		}
	}

	@Override
	protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds,
			Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
		// Keeps only the role entries relevant to permItemIds, so the dimension query covers no
		// other roles.
		Map<Object, Set<Object>> checkRolePermItemMap = filterRolePermItem(rolePermItemMap, permItemIds);
		if (checkRolePermItemMap.isEmpty()) {
			return;
		}
		reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemRoleChecker_2", "bos-mservice-permission"));
		Set<Object> roleIds = checkRolePermItemMap.keySet();
		addAllUserRoleItemDim(userPermItemDimMap, userIds, permItemIds, roleIds);
	}
	
	private void addAllUserRoleItemDim(
			Map<Object, Map<Object, PermSodSet>> userPermItemDimMap, 
			Set<Object> userIds,
			Set<Object> permItemIds,
			Set<Object> roleIds) {
		// Result is user id, then role id, then the dimensions found for that pair.
		Map<Long, Map<Object, PermSodSet>> userRoleDimMap = getUserPermByRole(roleIds, userIds);
		for (Map.Entry<Long, Map<Object, PermSodSet>> entry : userRoleDimMap.entrySet()) {
			Long userId = entry.getKey();
			Map<Object, PermSodSet> roleDimMap = entry.getValue();
			addUserRoleItemDim(userPermItemDimMap, userId, permItemIds, rolePermItemMap, roleDimMap);
		}
	}
	
	private Map<Long, Map<Object, PermSodSet>> getUserPermByRole(Set<Object> roleIds, Set<Object> userIds) {
		if (roleIds.isEmpty()) {
			return new HashMap<>(0);
		}
		Map<Long, Map<Object, PermSodSet>> userRoleDimMap = new HashMap<>(64);
		// The aliases rename the columns to dimtype, dimid and includesub, the same names the
		// group query selects, so createDimension reads both kinds of rows alike.
		String selectFields = "role,user,itemclasstypefield dimtype,itemclass dimid,includesuborg includesub";
		QFilter roleFilter = new QFilter("role", "in", roleIds);
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = {roleFilter, userFilter};
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"PermSodPermItemRoleChecker.getUserPermByRole",
				"perm_userrole_multype",
				selectFields, filters, "")) {
			for (Row row : dataSet) {
				Map<Object, PermSodSet> roleDimMap = userRoleDimMap.computeIfAbsent(row.getLong("user"), v -> new HashMap<>(roleIds.size()));
				// One dimension is added per row, so several rows for the same user and role
				// accumulate in one PermSodSet.
				roleDimMap.computeIfAbsent(row.get("role"), v -> new PermSodSet()).add(createDimension(row));
			}
		}
		return userRoleDimMap;
	}

	public Map<Object, Set<Object>> getRolePermItemMap() {
		return rolePermItemMap;
	}
}
