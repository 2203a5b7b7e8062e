/*
 * Runs two segregation-of-duties checks for a rule, each passed as a lambda to the inherited
 * accept. The first covers business roles assigned to user groups and the second covers business
 * roles assigned to users. Each check posts a progress message through the inherited reporter,
 * describes the relation table and its columns in a PermSodEntity, and returns the result of
 * PermSodEntityChecker.check. The user check is limited to the plan's user ids when the plan holds
 * any.
 */
package kd.bos.permission.service.sod;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;

/**
 * 业务角色设置任务
 */
public class PermSodBizRoleService extends AbstractPermSodService{

    public PermSodBizRoleService(PermSodTaskProgressHandler progressHandler) {
        super(progressHandler);
    }

    @Override
    protected void execute(PermSodRule rule) {
        //用户组角色
        accept(params -> {
            reporter.addProgressMessage(ResManager.getKDString("PermSodBizRoleService_1", "bos-mservice-permission",
                new Object[0]));

            //检查互斥用户组角色设置
            PermSodEntity checkEntity =
                    new PermSodEntity(PermSodSourceType.PERM_USRGRPBUSIROLE.getValue(), "usergroup", "bizrole",
                            PermSodSourceType.BOS_USERGROUP, PermSodSourceType.PERM_USRGRPBUSIROLE);
            // With the single-entity constructor, the same relation table supplies both the main
            // roles and the mutex roles.
            PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, checkEntity, progressHandler);
            return checker.check();
        });

        //用户角色
        accept(params -> {
            reporter.addProgressMessage(ResManager.getKDString("PermSodBizRoleService_2", "bos-mservice-permission",
                new Object[0]));

            //检查互斥用户角色设置
            PermSodEntity checkEntity =
                    new PermSodEntity(PermSodSourceType.PERM_USERBIZROLE.getValue(), "user", "bizrole",
                            PermSodSourceType.BOS_USER, PermSodSourceType.PERM_USERBIZROLE);
            // A null set leaves the user check unfiltered, so every user-role row whose role is
            // one of the rule's main items is scanned.
            Set<Object> userIds = (Set) plan.getPkFilters().get(PermSodSourceType.BOS_USER);
            if (userIds != null) {
                checkEntity.setFilter(new QFilter("user", "in", userIds));
            }
            PermSodEntityChecker checker = new PermSodEntityChecker(reporter, rule, checkEntity, progressHandler);
            return checker.check();
        });

    }

}
