/*
 * Stand-in for the host platform: user utilities. The users in an administrator's charge are those
 * the permission service answers (getAdminChargeUser): all users give no filter (null), others an
 * "id in" filter of those users.
 */
package kd.bos.base.utils.user;

import java.util.HashSet;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;

public class UserUtils {

    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter, Object option) {
        UserScopeResult users = ((AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null)).getAdminChargeUser(userId, false);
        return users.isAllUser() ? null : new QFilter("id", "in", new HashSet<>(users.getUserIDs()));
    }
}
