package kd.bos.permission.cache.util;

import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    // step 6: user handover

    /** 系统参数：是否启用权限日志 */
    private static final String PARAM_ENABLE_PERM_LOG = "enablepermlog";

    /** 系统参数：管理员是否只看到自己管辖的用户 */
    private static final String PARAM_JUST_SHOW_ADMIN_CHARGED = "isjustshowadmincharged";

    /** 不能作为业务用户使用的用户类型（与交接、停用等处排除的类型一致） */
    private static final String USERTYPE_ROBOT = "6";

    /**
     * 是否启用了权限日志（系统参数 enablepermlog）
     */
    public static boolean isEnablePermLog() {
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        return Boolean.TRUE.equals(params.get(PARAM_ENABLE_PERM_LOG));
    }

    /**
     * 管理员是否只看到自己管辖的用户（系统参数 isjustshowadmincharged）
     */
    public static boolean isEnableJustShowAdminCharged() {
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        return Boolean.TRUE.equals(params.get(PARAM_JUST_SHOW_ADMIN_CHARGED));
    }

    /**
     * 用户是机器人账号（用户类型 6）时抛出 message
     */
    public static void checkRobots(Long userId, String message) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "usertype", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null && USERTYPE_ROBOT.equals(user.getString("usertype"))) {
            throw new KDBizException(message);
        }
    }
}
