package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    // step 3: encryption and signature schemes

    /**
     * 当前数据中心保存的KMS公钥，没有时为空串
     */
    public static String getKmsPublicKey() {
        String publicKey = DB.query(DBRoute.base, "select fpublickey from t_perm_kmspublickey", new Object[0],
                rs -> rs.next() ? rs.getString("fpublickey") : "");
        return publicKey == null ? "" : publicKey;
    }

    /**
     * 保存当前数据中心的KMS公钥，空串即清除
     */
    public static void saveKmsPublicKey(String publicKey) {
        DB.execute(DBRoute.base, "delete from t_perm_kmspublickey", new Object[0]);
        DB.execute(DBRoute.base, "insert into t_perm_kmspublickey (fpublickey) values (?)", new Object[]{publicKey});
    }

    // step 5: system switches, validity windows and the workbench refresh of role assignments

    /**
     * 系统参数开关，未设置时为关闭
     */
    private static boolean isParamOn(String key) {
        Object value = BaseAppParameterServiceHelper.getParameterFromCache().get(key);
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)) || "1".equals(String.valueOf(value));
    }

    /**
     * 是否启用权限日志
     */
    public static boolean isEnablePermLog() {
        return isParamOn("enablepermlog");
    }

    /**
     * 角色分配是否启用有效期
     */
    public static boolean isEnableValidateTime() {
        return isParamOn("enablevalidatetime");
    }

    /**
     * 是否启用角色数据规则新模型
     */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return isParamOn("roledatarulenewmodel");
    }

    /**
     * 当前时间是否在有效期内，开始、结束为空表示不限
     */
    public static boolean isInValidateTime(Date startTime, Date endTime) {
        Date now = new Date();
        return (null == startTime || !now.before(startTime)) && (null == endTime || !now.after(endTime));
    }

    /**
     * 校验导入行的有效期：开始不能晚于结束，结束不能早于当前时间
     */
    public static List<String> checkValidateTime(Date startTime, Date endTime, Map<String, Object> checkNeedParamMap) {
        List<String> result = new ArrayList<>(2);
        if (null != startTime && null != endTime && startTime.after(endTime)) {
            result.add(ResManager.loadKDString("开始时间不能晚于结束时间。", "PermCommonUtil_0", "bos-mservice-permission"));
        }
        if (null != endTime && endTime.before(new Date())) {
            result.add(ResManager.loadKDString("结束时间不能早于当前时间。", "PermCommonUtil_1", "bos-mservice-permission"));
        }
        return result;
    }

    /**
     * 权限工作台刷新：去掉这些用户在各“应用-实体”上已展示的表单，下次打开时重新计算
     *
     * @param userIds      用户
     * @param appIdToEntity 每个元素一个“应用ID-实体编码”
     * @param flag         保留
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appIdToEntity, boolean flag) {
        if (null == userIds || userIds.isEmpty() || null == appIdToEntity || appIdToEntity.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(userIds.size() * appIdToEntity.size());
        for (Long userId : userIds) {
            for (Map<String, String> appEntity : appIdToEntity) {
                for (Map.Entry<String, String> one : appEntity.entrySet()) {
                    params.add(new Object[]{userId, one.getKey(), one.getValue()});
                }
            }
        }
        DB.executeBatch(DBRoute.permission, "delete from t_perm_userformshow where fuserid = ? and fappid = ? and fentitynum = ?", params);
    }

    // step 6: user handover

    private static final String PARAM_JUST_SHOW_ADMIN_CHARGED = "isjustshowadmincharged";

    private static final String USERTYPE_ROBOT = "6";

    /**
     * 列表是否只显示管理员管辖的数据
     */
    public static boolean isEnableJustShowAdminCharged() {
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        return Boolean.TRUE.equals(params.get(PARAM_JUST_SHOW_ADMIN_CHARGED));
    }

    /**
     * 机器人用户不可操作时抛出提示
     */
    public static void checkRobots(Long userId, String message) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "usertype", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null && USERTYPE_ROBOT.equals(user.getString("usertype"))) {
            throw new KDBizException(message);
        }
    }
}
