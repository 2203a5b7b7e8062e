/*
 * Runs role-based segregation-of-duties checks for one rule by passing a series of checker jobs to
 * accept, each group announced by a progress message. Every job describes where role assignments
 * are read with PermSodEntity objects and runs a PermSodEntityChecker over them. Single-entity
 * jobs cover user-group roles, user roles and business-role roles. Paired jobs combine two
 * assignment sources, each pair built in both orders. The plan's primary-key filters restrict the
 * user and business-role sources when present; otherwise every record of that source is scanned.
 */
package kd.bos.permission.service.sod;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;

/**
 * 职责分离角色冲突检测<br>
 * 用户组-角色中间表、用户-角色中间表、用户组-业务角色中间表、用户-业务角色中间表<br>
 *
 */
public class PermSodRoleService extends AbstractPermSodService {

	public PermSodRoleService(PermSodTaskProgressHandler progressHandler) {
		super(progressHandler);
	}

	@Override
	protected void execute(PermSodRule rule) {
		// 用户组-角色
		reporter.addProgressMessage(ResManager.getKDString("PermSodRoleService_1", "bos-mservice-permission"));
		// Each lambda builds its own entities, so a filter or property set in one job never
		// affects another.
		accept(params -> {
			PermSodEntity userGroupEntity = new PermSodEntity(PermSodSourceType.PERM_USRGRPROLE.getValue(), "usrgrpid", "role",
					PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPROLE);
			// Only this entity and the single user-role entity name control-type and
			// control-object properties; all other entities set none.
			userGroupEntity.setCtrlTypeProp("dimtype");
			userGroupEntity.setCtrlObjectProp("dimid");

			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, userGroupEntity, progressHandler);
			return checker.check();
		});

		// 用户-角色
		reporter.addProgressMessage(ResManager.getKDString("PermSodRoleService_2", "bos-mservice-permission"));
		// Read once and reused by every job that scans user-role records; null means no user
		// filter is applied.
		Set<Object> userIds = plan.getPkFilters().get(PermSodSourceType.BOS_USER);
		accept(params -> {
			PermSodEntity userRoleEntity = new PermSodEntity(PermSodSourceType.PERM_USERROLE.getValue(), "user", "role",
					PermSodSourceType.BOS_USER, PermSodSourceType.PERM_USERROLE);
			userRoleEntity.setCtrlTypeProp("itemclasstypefield");
			userRoleEntity.setCtrlObjectProp("itemclass");
			if(userIds!=null) {
				userRoleEntity.setFilter(new QFilter("user", "in", userIds));
			}
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, userRoleEntity, progressHandler);
			return checker.check();
		});

		// 业务角色-角色
		reporter.addProgressMessage(ResManager.getKDString("PermSodRoleService_3", "bos-mservice-permission"));
		accept(params -> {
			// Business roles are keyed by their own id and read roles through
			// role_entry.role_visible, which is why the filter below is on id.
			PermSodEntity bizRoleEntity = new PermSodEntity(PermSodSourceType.PERM_BUSIROLE.getValue(), "id", "role_entry.role_visible",
					PermSodSourceType.PERM_BUSIROLE, PermSodSourceType.PERM_BUSIROLE);
			Set<Object> bizRoleIds = plan.getPkFilters().get(PermSodSourceType.PERM_BUSIROLE);
			if(bizRoleIds!=null) {
				bizRoleEntity.setFilter(new QFilter("id", "in", bizRoleIds));
			}
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, bizRoleEntity, progressHandler);
			return checker.check();
		});

		// 用户组-角色 和 用户组-业务角色
		reporter.addProgressMessage(ResManager.getKDString("PermSodRoleService_4", "bos-mservice-permission"));
		accept(params -> {
			// In this pair the user-group role entity carries PERM_USRGRPBUSIROLE as its last
			// source type, unlike the single check above and the reversed pair below.
			PermSodEntity userGroupEntity = new PermSodEntity(PermSodSourceType.PERM_USRGRPROLE.getValue(), "usrgrpid", "role",
					PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPBUSIROLE);
			PermSodEntity bizUserGroupEntity = new PermSodEntity(PermSodSourceType.PERM_USRGRPBUSIROLE.getValue(), "usergroup",
					"bizrole.role_entry.role_visible", PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPBUSIROLE);
			// The next job passes these two sources in the opposite order.
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, userGroupEntity, bizUserGroupEntity, progressHandler);
			return checker.check();
		});
		// 用户组-业务角色 和 用户组-角色
		accept(params -> {
			PermSodEntity userGroupEntity = new PermSodEntity(PermSodSourceType.PERM_USRGRPROLE.getValue(), "usrgrpid", "role",
					PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPROLE);
			PermSodEntity bizUserGroupEntity = new PermSodEntity(PermSodSourceType.PERM_USRGRPBUSIROLE.getValue(), "usergroup",
					"bizrole.role_entry.role_visible", PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPBUSIROLE);
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, bizUserGroupEntity, userGroupEntity, progressHandler);
			return checker.check();
		});

		// 用户-角色 和 用户-业务角色
		reporter.addProgressMessage(ResManager.getKDString("PermSodRoleService_5", "bos-mservice-permission"));
		accept(params -> {
			PermSodEntity userRoleEntity = new PermSodEntity(PermSodSourceType.PERM_USERROLE.getValue(), "user", "role", PermSodSourceType.BOS_USER,
					PermSodSourceType.PERM_USERBIZROLE);
			// User-role records are filtered by the plan's users, but the users' business-role
			// records are not.
			if(userIds!=null) {
				userRoleEntity.setFilter(new QFilter("user", "in", userIds));
			}
			PermSodEntity bizRoleEntity = new PermSodEntity(PermSodSourceType.PERM_USERBIZROLE.getValue(), "user",
					"bizrole.role_entry.role_visible", PermSodSourceType.BOS_USER, PermSodSourceType.PERM_USERBIZROLE);
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, userRoleEntity, bizRoleEntity, progressHandler);
			return checker.check();
		});
		// 业务角色-角色 和 用户-角色
		accept(params -> {
			PermSodEntity userRoleEntity = new PermSodEntity(PermSodSourceType.PERM_USERROLE.getValue(), "user", "role", PermSodSourceType.BOS_USER,
					PermSodSourceType.PERM_USERROLE);
			if(userIds!=null) {
				userRoleEntity.setFilter(new QFilter("user", "in", userIds));
			}
			PermSodEntity bizRoleEntity = new PermSodEntity(PermSodSourceType.PERM_USERBIZROLE.getValue(), "user",
					"bizrole.role_entry.role_visible", PermSodSourceType.BOS_USER, PermSodSourceType.PERM_USERROLE);
			PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, bizRoleEntity, userRoleEntity, progressHandler);
			return checker.check();
		});
	}
}
