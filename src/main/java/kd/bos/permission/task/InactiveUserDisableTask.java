/*
 * Scheduled task that disables accounts which have not logged in for a configured number of days.
 * When the feature switch in the system parameters is not Boolean true, it switches its own
 * schedule row off and stops. Otherwise it computes a cutoff date, loads admin-tagged users to
 * exclude, and runs two passes: one over users who last logged in on or before the cutoff, and one
 * over users who never logged in and were created on or before it. Each pass marks matching users
 * forbidden in groups, saves them and logs each one.
 */
package kd.bos.permission.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 账户长时间不登录自动禁用任务类
 * 执行条件：从 BA 参数 + 账号表中获取禁用的用户,说明：
 * 1.设为禁用
 * 2.用户禁用人设为当前执行用户
 * 3.用户禁用日期设为当前日期
 */
public class InactiveUserDisableTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(InactiveUserDisableTask.class);
    private static final String PARAM_INACTIVE_DISABLE = "inactiveuserdisable";
    private static final String PARAM_INACTIVE_DISABLE_TIME = "inactiveuserdisabletime";
    /**
     * 直接写死调度表ID，更新失败时仅记录警告。
     */
    private static final String SCHEDULE_DISABLE_SQL = "UPDATE T_SCH_SCHEDULE set FSTATUS = '0', FMODIFIERID = ?, FMODIFYTIME = ? where FID = '5HYA=THH71B6'";
    private static final int DEFAULT_INACTIVE_DAYS = 90;
    /**
     * 禁用多少天未登录的用户
     */
    private int inactiveUserDisableTime;
    /**
     * Both bridges are built lazily by getOpName and getOpDesc and reused by every log entry this
     * instance writes. inactiveUserDisableTime is set by execute before any batch runs and is read
     * by buildOpLog for the description.
     */
    private MultiLangEnumBridge opName;
    private MultiLangEnumBridge opDesc;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> taskParamMap) throws KDException {
        // The user is resolved before the enabled check because both the schedule update and the
        // disable stamp record it.
        long userDisablerId = resolveCurrentUserId(requestContext);
        Map<String, Object> sysParamMap = BaseAppParameterServiceHelper.getParameterFromCache();
        if (!isInactiveDisableEnabled(sysParamMap)) {
            disableSchedule(userDisablerId);
            return;
        }
        execute(sysParamMap, userDisablerId);
    }

    /**
     * 解析当前执行用户 ID：优先使用调度入参 requestContext；为空时降级到线程上下文；
     * 兜底返回系统账号 1（用户ID=1），确保字段不为空、逻辑不报错。
     */
    private long resolveCurrentUserId(RequestContext requestContext) {
        if (requestContext != null) {
            return requestContext.getCurrUserId();
        }
        RequestContext ctx = RequestContext.get();
        if (ctx == null) {
            // 终极兜底：使用系统账号 ID=1（避免后续取值为空）
            return 1L;
        }
        return ctx.getCurrUserId();
    }

    /**
     * 是否启用长时间未登录用户自动禁用
     */
    private boolean isInactiveDisableEnabled(Map<String, Object> sysParamMap) {
        Object val = sysParamMap.get(PARAM_INACTIVE_DISABLE);
        // Only a real Boolean true enables the feature; a missing value or the string true counts
        // as off.
        return Boolean.TRUE.equals(val);
    }

    /**
     * 禁用该调度
     */
    private void disableSchedule(long userDisablerId) {
        // Utils.getDate(0) supplies the modify time. A zero row count only logs a warning, so the
        // task still ends normally.
        int affected = DB.update(DBRoute.basedata, SCHEDULE_DISABLE_SQL, new Object[]{userDisablerId, Utils.getDate(0)});
        if (affected == 0) {
            log.warn("InactiveUserDisableTask: 调度计划禁用失败，可能调度ID已变更，请检查SQL中FID配置");
        }
    }

    /**
     * 执行job任务
     *
     * @param sysParamMap    系统参数
     * @param userDisablerId 当前用户
     */
    private void execute(Map<String, Object> sysParamMap, long userDisablerId) {
        // 禁用时间
        inactiveUserDisableTime = resolveInactiveDisableTime(sysParamMap);
        // With the default of 90 days, users whose reference time is on or before the date
        // returned by Utils.getDate(-90) become candidates.
        Date inactiveDate = Utils.getDate(-inactiveUserDisableTime);
        // adminTagUserIds 中的用户不执行禁用操作
        Set<Long> adminTagUserIds = getAdminTagUserIds();
        Date userDisableTime = new Date();
        int total = 0;
        // Both passes share one disabler and one disable time, so every user disabled in this run
        // carries identical stamps; the two counts are summed for the log line.
        total += executeDisableBatch(getLoginUserFilters(inactiveDate, adminTagUserIds), userDisablerId, userDisableTime);
        total += executeDisableBatch(getNeverLoginUserFilters(inactiveDate, adminTagUserIds), userDisablerId, userDisableTime);
        log.info("执行禁用长时间未登录用户的数量：" + total);
    }

    private int executeDisableBatch(QFilter[] filters, long userDisablerId, Date userDisableTime) {
        int times = 0;
        int total = 0;
        DynamicObject[] userObArr;
        // Each round reloads with the same filters and a limit of 1000. Users saved in the
        // previous round now have isforbidden set and no longer match, so the next load returns
        // new users instead of the same ones.
        while ((userObArr = BusinessDataServiceHelper.load("bos_user", "id,number,isforbidden,userdisablerid,userdisabletime", filters, "", 1000)) != null && userObArr.length > 0) {
            try {
                disableBatch(userObArr, userDisablerId, userDisableTime);
                total += userObArr.length;
            } catch (Exception e) {
                // A failing batch ends only this pass. The returned count covers the batches saved
                // before it, and execute still runs the other pass.
                log.error("InactiveUserDisableTask: 批次禁用用户失败，已禁用数量：" + total, e);
                break;
            }
            // A short batch means no more matches. times is compared before it is incremented, so
            // the cap trips after 1002 full batches, about 1,002,000 users per pass.
            if (userObArr.length < 1000 || times++ > 1000) {
                break;
            }
        }
        return total;
    }

    private int resolveInactiveDisableTime(Map<String, Object> sysParamMap) {
        Object val = sysParamMap.get(PARAM_INACTIVE_DISABLE_TIME);
        if (val instanceof Number) {
            // Any numeric type is accepted and truncated to int; for example, 30L gives 30. A
            // string or a missing value falls back to 90 days.
            return ((Number) val).intValue();
        }
        return DEFAULT_INACTIVE_DAYS;
    }

    /**
     * 批量禁用用户 + 记录日志
     *
     * @param userObArr      批量用户集合
     * @param userDisablerId 操作人
     * @param userDisableTime 禁用时间
     */
    private void disableBatch(DynamicObject[] userObArr, long userDisablerId, Date userDisableTime) {
        // Users are changed in memory first and then saved in one update call, and only after that
        // are their logs written. If the save throws, no logs are written for the batch.
        List<AppLogInfo> appLogInfoList = new ArrayList<>(userObArr.length);
        for (DynamicObject userObj : userObArr) {
            applyDisable(userObj, userDisablerId, userDisableTime);
            appLogInfoList.add(buildOpLog(userObj));
        }
        SaveServiceHelper.update(userObArr);
        LogServiceHelper.addBatchLog(appLogInfoList);
    }

    private void applyDisable(DynamicObject userObj, long userDisablerId, Date userDisableTime) {
        // These are the same fields loaded in executeDisableBatch; the loaded object carries only
        // these plus id and number.
        userObj.set("isforbidden", "1");
        userObj.set("userdisablerid", userDisablerId);
        userObj.set("userdisabletime", userDisableTime);
    }

    /**
     * 构建日志信息
     *
     * @param userObj 用户动态对象
     * @return AppLogInfo
     */
    private AppLogInfo buildOpLog(DynamicObject userObj) {
        // Each entry records the user's id and number and fills the %1$s placeholder with
        // inactiveUserDisableTime, so execute must have set that field first.
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        // 日志所属的应用ID
        appLogInfo.setBizAppID("83bfebc8000037ac");
        // 日志所属的业务对象ID
        appLogInfo.setBizObjID("bos_user");
        // 操作
        appLogInfo.setOpName("subscriberdisable", getOpName());
        // 单据ID
        appLogInfo.setModifyBillID(userObj.getString("id"));
        // 单据编码
        appLogInfo.setModifyBillNo(userObj.getString("number"));
        // 日志描述包含操作描述和变更业务单据信息
        appLogInfo.setOpDesc(getOpDesc(), new String[]{Integer.toString(inactiveUserDisableTime)});
        return appLogInfo;
    }

    /**
     * 操作动作
     */
    private MultiLangEnumBridge getOpName() {
        // Created on first use and then kept in the field for later entries.
        if (opName == null) {
            opName = new MultiLangEnumBridge("用户禁用", "InactiveUserDisableTask_0", "bos-mservice-permission");
        }
        return opName;
    }

    private MultiLangEnumBridge getOpDesc() {
        if (opDesc == null) {
            opDesc = new MultiLangEnumBridge("用户连续超过%1$s天未登录，系统自动禁用。", "InactiveUserDisableTask_1", "bos-mservice-permission");
        }
        return opDesc;
    }

    private QFilter[] getLoginUserFilters(Date inactiveDate, Set<Long> adminTagUserIds) {
        QFilter loginTimeFilter = new QFilter("lastlogintime", "<=", inactiveDate);
        return buildCommonFilters(loginTimeFilter, adminTagUserIds);
    }

    /**
     * Users with no last login time are judged by creation time instead, so a new account is not
     * disabled before it is inactiveUserDisableTime days old.
     */
    private QFilter[] getNeverLoginUserFilters(Date inactiveDate, Set<Long> adminTagUserIds) {
        // 从未登录的用户按创建时间判断
        QFilter neverLoginFilter = QFilter.isNull("lastlogintime")
                .and(new QFilter("createtime", "<=", inactiveDate));
        return buildCommonFilters(neverLoginFilter, adminTagUserIds);
    }

    private QFilter[] buildCommonFilters(QFilter mainFilter, Set<Long> adminTagUserIds) {
        // Excluding users who are already forbidden is also what lets the reload loop in
        // executeDisableBatch move on to new users.
        QFilter forbiddenFilter = new QFilter("isforbidden", "=", Boolean.FALSE);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        // 排除用户类型为 6 的账号
        QFilter userTypeFilter = new QFilter("usertype", "!=", "6");
        // The id exclusion is added only when the set is non-empty, so the query never carries an
        // empty not-in list.
        if (!adminTagUserIds.isEmpty()) {
            userTypeFilter = userTypeFilter.and(new QFilter("id", "not in", adminTagUserIds));
        }
        return new QFilter[]{mainFilter, forbiddenFilter, enableFilter, userTypeFilter};
    }

    /**
     * 不需要执行禁用操作的用户(带管理员标签的用户)
     */
    private Set<Long> getAdminTagUserIds() {
        // Loads every perm_useradmintags record from cache with no filter and reads each record's
        // user reference through user_id.
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("perm_useradmintags", "user", null);
        Set<Long> adminTagUserIds = new HashSet<>(objMap.size());
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            adminTagUserIds.add(entry.getValue().getLong("user_id"));
        }
        return adminTagUserIds;
    }

}
