/*
 * Stand-in for the host platform: user utilities. The host's organisation-administrator scope is
 * not rebuilt: the stand-in knows no users in an administrator's charge beyond every user, so it
 * gives no narrowing filter (null, as the host does when nothing narrows the list).
 */
package kd.bos.base.utils.user;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class UserUtils {

    public static QFilter getAdminChargeUsersFilter(long userId, ListShowParameter listShowParameter, Object option) {
        return null;
    }
}
