/*
 * Gathers permission helpers around keeping t_perm_ent in step with entity designs, reading
 * boolean system switches, building filters from filter-grid JSON, and looking up entity control
 * metadata. initPermEntData and the no-argument getPermControlTypeOptimize both feed
 * saveToPermEnt, which records entities it could not write in t_perm_ent_upfail.
 * getPermControlTypeOptimize retries those failures before reading control types back from
 * t_perm_ent, so it sees data only after initialization has run. All boolean switches go through
 * param, which reads the cached base-app parameters. The class keeps no state of its own beyond
 * its logger and constants.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.upgrade.UpgradeHelper;
import kd.bos.metadata.upgrade.UpgradeStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    private static final Log permEntLogger = LogFactory.getLog(PermCommonUtil.class);

    /**
     * 权限实体初始化：每个主实体（fmasterid 为空或为 null 文本）按其设计写入 t_perm_ent
     */
    public static void initPermEntData(Date createTime, long creatorId) {
        // Reads entity designs from the metadata route and keeps only main entities, whose
        // fmasterid is null, blank or the literal text "null".
        Set<String> entNumSet = DB.query(DBRoute.meta, "select fnumber, fmasterid from t_meta_entitydesign", rs -> {
            Set<String> result = new HashSet<>(8);
            while (rs.next()) {
                // The column is trimmed, so a value of spaces counts as blank.
                String fmasterid = null == rs.getString("fmasterid") ? "" : rs.getString("fmasterid").trim();
                if (fmasterid.isEmpty() || Objects.equals("null", fmasterid)) {
                    result.add(rs.getString("fnumber"));
                }
            }
            return result;
        });
        // Designs that cannot be read are passed on as null values, so saveToPermEnt records them
        // as failures; no upgrade strategy and an empty group are passed.
        saveToPermEnt(createTime, creatorId, readEntityMetas(entNumSet), null, "");
    }

    /**
     * 将实体保存到权限实体 t_perm_ent（先删后插）；读不到设计或写入失败的实体记入 t_perm_ent_upfail，
     * 成功的从中移除
     */
    public static void saveToPermEnt(Date createTime, long creatorId, Map<String, EntityMetadata> entMetMap,
                                     UpgradeStrategy upgradeStrategy, String appGroup) {
        // Both table names are resolved through the upgrade strategy and app group, so upgrades
        // can write to tables other than the base ones.
        String permEntTable = UpgradeHelper.getTableName("t_perm_ent", upgradeStrategy, appGroup);
        String upFailTable = UpgradeHelper.getTableName("t_perm_ent_upfail", upgradeStrategy, appGroup);
        List<Object[]> failList = new ArrayList<>(8);
        for (Map.Entry<String, EntityMetadata> one : entMetMap.entrySet()) {
            String entNum = one.getKey();
            EntityMetadata entityMetadata = one.getValue();
            // The same one-element array serves as the parameter of both deletes and, on failure,
            // as a batch row for the failure table.
            Object[] entNumParam = new Object[]{entNum};
            try {
                // A missing design is thrown as an exception so it takes the same failure path as
                // a failed write.
                if (null == entityMetadata) {
                    throw new IllegalStateException("entity design not found");
                }
                // With no control type on the design, the row is written from a freshly created
                // PermissionControlType's values.
                PermissionControlType ctrlType = null == entityMetadata.getPermissionControlType()
                        ? new PermissionControlType() : entityMetadata.getPermissionControlType();
                // Deleting before inserting keeps one row per entity, so rerunning replaces the
                // row instead of duplicating it.
                DB.execute(DBRoute.basedata, "delete from " + permEntTable + " where fentnum = ?", entNumParam);
                // The control-function flag is stored as the text "1" or "0";
                // getPermControlTypeOptimize reads it back by comparing with "1".
                DB.execute(DBRoute.basedata, "insert into " + permEntTable + " (fentnum, fbizappid, fcontrolfunction, "
                        + "fdatadimfield, fassistdimfield, fcreatorid, fcreatetime) values (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{entNum, entityMetadata.getBizappId(), ctrlType.isControlFunction() ? "1" : "0",
                                ctrlType.getDataDimensionField(), ctrlType.getDataAssistDimensionField(), creatorId, createTime});
                // A successful write clears any failure record left by an earlier run.
                DB.execute(DBRoute.basedata, "delete from " + upFailTable + " where fentnum = ?", entNumParam);
            } catch (Exception e) {
                permEntLogger.warn("PermCommonUtil.saveToPermEnt error, entNum:{}, error:{}", entNum, e.getMessage());
                failList.add(entNumParam);
            }
        }
        if (failList.isEmpty()) {
            return;
        }
        // Delete-then-insert keeps one failure row per entity, even when the same entity fails
        // again.
        DB.executeBatch(DBRoute.basedata, "delete from " + upFailTable + " where fentnum = ?", failList);
        DB.executeBatch(DBRoute.basedata, "insert into " + upFailTable + " (fentnum) values (?)", failList);
    }

    /**
     * 重试初始化失败的权限实体（t_perm_ent_upfail），返回全部权限实体的权限控制类型
     */
    public static Map<String, PermissionControlType> getPermControlTypeOptimize() {
        // Entities that failed earlier are retried before the control types are read.
        Set<String> failEntNumSet = DB.query(DBRoute.basedata, "select fentnum from t_perm_ent_upfail", rs -> {
            Set<String> result = new HashSet<>(8);
            while (rs.next()) {
                result.add(rs.getString("fentnum"));
            }
            return result;
        });
        if (!failEntNumSet.isEmpty()) {
            // The retry uses the current time and the current request user as creator, so it needs
            // a request context.
            saveToPermEnt(new Date(), RequestContext.get().getCurrUserId(), readEntityMetas(failEntNumSet), null, "");
        }
        // Control types come from t_perm_ent, not from metadata, so an entity with no row there
        // has no key in the result.
        return DB.query(DBRoute.basedata,
                "select fentnum, fcontrolfunction, fdatadimfield, fassistdimfield from t_perm_ent", rs -> {
                    Map<String, PermissionControlType> result = new HashMap<>(8);
                    while (rs.next()) {
                        PermissionControlType ctrlType = new PermissionControlType();
                        // Only the exact text "1" means control function; null or any other value
                        // reads as false.
                        ctrlType.setControlFunction("1".equals(rs.getString("fcontrolfunction")));
                        ctrlType.setDataDimensionField(rs.getString("fdatadimfield"));
                        ctrlType.setDataAssistDimensionField(rs.getString("fassistdimfield"));
                        result.put(rs.getString("fentnum"), ctrlType);
                    }
                    return result;
                });
    }

    /**
     * 表中全部的 fid
     */
    public static Set<Long> getFidLongSet(String tableName) {
        // tableName is concatenated into the SQL, so it must be a table name, never user input;
        // distinct keeps one value per fid.
        return DB.query(DBRoute.basedata, "select distinct fid from " + tableName, rs -> {
            Set<Long> result = new HashSet<>(8);
            while (rs.next()) {
                result.add(rs.getLong("fid"));
            }
            return result;
        });
    }

    /**
     * Reads each design on its own so one failing entity does not stop the others; a failure is
     * logged and stored as a null value.
     */
    private static Map<String, EntityMetadata> readEntityMetas(Set<String> entNumSet) {
        Map<String, EntityMetadata> entMetMap = new HashMap<>(entNumSet.size());
        for (String entNum : entNumSet) {
            try {
                entMetMap.put(entNum, MetadataDao.readEntityMeta(entNum));
            } catch (Exception e) {
                permEntLogger.warn("PermCommonUtil.readEntityMetas error, entNum:{}", entNum, e);
                entMetMap.put(entNum, null);
            }
        }
        return entMetMap;
    }

    /**
     * 当前数据中心保存的KMS公钥，没有时为空串
     */
    public static String getKmsPublicKey() {
        // Only the first row is read; an empty table gives the empty string.
        String publicKey = DB.query(DBRoute.base, "select fpublickey from t_perm_kmspublickey", new Object[0],
                rs -> rs.next() ? rs.getString("fpublickey") : "");
        // A null column value is also returned as the empty string.
        return publicKey == null ? "" : publicKey;
    }

    /**
     * 保存当前数据中心的KMS公钥，空串即清除
     */
    public static void saveKmsPublicKey(String publicKey) {
        // The table is cleared and one row inserted, so it holds a single key; saving empty text
        // stores an empty row, which getKmsPublicKey reads back as empty, just as with no row.
        DB.execute(DBRoute.base, "delete from t_perm_kmspublickey", new Object[0]);
        DB.execute(DBRoute.base, "insert into t_perm_kmspublickey (fpublickey) values (?)", new Object[]{publicKey});
    }

    /**
     * 是否启用了权限日志（系统参数 enablepermlog）
     */
    public static boolean isEnablePermLog() {
        return param("enablepermlog", false);
    }

    /**
     * <pre>
     * 由过滤表格的 JSON 构建实体的过滤条件。
     * JSON 形如 {"filterRow":[{"fieldName":"org.id","compareType":"in","value":[{"value":"1"}],"logic":"and"}]}，
     * 各行依次以上一行的 logic（and / or）连接；给了实体时字段须为实体的属性，比较符为 QFilter 支持的比较符。
     * </pre>
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterGridJson) {
        // When parsing gives no object, or the object has no or empty filterRow, the method
        // returns null instead of a filter.
        JSONObject condition = JSON.parseObject(filterGridJson);
        JSONArray rows = null == condition ? null : condition.getJSONArray("filterRow");
        if (null == rows || rows.isEmpty()) {
            return null;
        }
        QFilter result = null;
        String logic = "and";
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String fieldName = row.getString("fieldName");
            // The property is the part before the first dot, e.g. "org.id" gives "org"; a plain
            // "id" passes without being looked up on the entity.
            String property = StringUtils.isEmpty(fieldName) ? "" : fieldName.split("\\.")[0];
            // The field check runs only when an entity type is given.
            if (null != entityType && !"id".equals(property) && null == entityType.getProperty(property)) {
                throw new KDBizException(String.format("字段“%s”不存在。", fieldName));
            }
            String compareType = row.getString("compareType");
            if (StringUtils.isEmpty(compareType)) {
                throw new KDBizException(String.format("字段“%s”的比较符为空。", fieldName));
            }
            JSONArray values = row.getJSONArray("value");
            List<Object> valueList = new ArrayList<>(null == values ? 0 : values.size());
            if (null != values) {
                for (int j = 0; j < values.size(); j++) {
                    Object value = values.get(j);
                    // Values may be objects carrying "value" or bare values, e.g. [{"value":"1"},
                    // 2] gives ["1", 2].
                    valueList.add(value instanceof JSONObject ? ((JSONObject) value).get("value") : value);
                }
            }
            // Compare types ending in "in" (such as "in" and "not in") take the whole value list;
            // all others take the first value, or null when there is none.
            boolean multi = compareType.trim().toLowerCase().endsWith("in");
            QFilter one = new QFilter(fieldName, compareType.trim().toLowerCase(),
                    multi ? valueList : (valueList.isEmpty() ? null : valueList.get(0)));
            // Each row's logic joins it to the next row: rows A (logic "or"), B (logic "and") and
            // C combine as A, then or B, then and C. A missing or unknown logic acts as "and", and
            // the last row's logic is read but never used.
            if (null == result) {
                result = one;
            } else if ("or".equalsIgnoreCase(logic)) {
                result.or(one);
            } else {
                result.and(one);
            }
            logic = row.getString("logic");
        }
        return result;
    }

    /**
     * 已打开的页面激活到前台
     */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        // The open view is activated and then sent as a form action through the calling view,
        // which brings it to the front.
        IFormView existedView = view.getViewNoPlugin(pageId);
        existedView.activate();
        view.sendFormAction(existedView);
    }

    /**
     * 当前启用的管理策略（管理方案）ID
     *
     * @return 管理方案ID，没有启用的方案时为null
     */
    public static Long cunrrentAdminStrategy() {
        // Queries for an enabled scheme; if more than one is enabled, which one comes back depends
        // on the query.
        DynamicObject scheme = QueryServiceHelper.queryOne("perm_adminscheme", "id",
                new QFilter[]{new QFilter("enable", "=", Boolean.TRUE)});
        return scheme == null ? null : scheme.getLong("id");
    }

    /**
     * 角色分配是否启用有效期
     */
    public static boolean isEnableValidateTime() {
        return param("enablevalidatetime", false);
    }

    /**
     * 是否启用角色数据规则新模型
     */
    public static boolean hasEnableRoleDataRuleNewModel() {
        return param("roledatarulenewmodel", false);
    }

    /**
     * 当前时间是否在有效期内，开始、结束为空表示不限
     */
    public static boolean isInValidateTime(Date startTime, Date endTime) {
        Date now = new Date();
        // Bounds are inclusive: a current time equal to the start or the end still counts as
        // within the period.
        return (null == startTime || !now.before(startTime)) && (null == endTime || !now.after(endTime));
    }

    /**
     * 校验导入行的有效期：开始不能晚于结束，结束不能早于当前时间
     */
    public static List<String> checkValidateTime(Date startTime, Date endTime, Map<String, Object> checkNeedParamMap) {
        // Both messages can be returned together; an empty list means the period is valid.
        List<String> result = new ArrayList<>(2);
        if (null != startTime && null != endTime && startTime.after(endTime)) {
            result.add(ResManager.loadKDString("开始时间不能晚于结束时间。", "PermCommonUtil_0", "bos-mservice-permission"));
        }
        // The end is compared with the current time to the millisecond, so any end already past
        // fails.
        if (null != endTime && endTime.before(new Date())) {
            result.add(ResManager.loadKDString("结束时间不能早于当前时间。", "PermCommonUtil_1", "bos-mservice-permission"));
        }
        return result;
    }

    /**
     * 权限工作台刷新：去掉这些用户在各“应用-实体”上已展示的表单，下次打开时重新计算
     *
     * @param userIds      用户
     * @param appIdToEntity 每个元素一个“应用ID-实体编码”；null 表示这些用户的全部表单
     * @param flag         保留
     */
    public static void cancelShowForm(List<Long> userIds, List<Map<String, String>> appIdToEntity, boolean flag) {
        // Nothing happens for no users, or for an empty but non-null pair list; a null pair list
        // means every form of these users.
        if (null == userIds || userIds.isEmpty() || null != appIdToEntity && appIdToEntity.isEmpty()) {
            return;
        }
        if (null == appIdToEntity) {
            List<Object[]> params = new ArrayList<>(userIds.size());
            for (Long userId : userIds) {
                params.add(new Object[]{userId});
            }
            // One delete per user, run as a batch.
            DB.executeBatch(DBRoute.permission, "delete from t_perm_userformshow where fuserid = ?", params);
            return;
        }
        // Each map entry is an app id mapped to an entity number, and a map may hold several
        // entries; e.g. 2 users and 3 pairs give 6 delete rows.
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

    /** 不能作为业务用户使用的用户类型（与交接、停用等处排除的类型一致） */
    private static final String USERTYPE_ROBOT = "6";

    /**
     * 管理员是否只看到自己管辖的用户
     */
    public static boolean isEnableJustShowAdminCharged() {
        return param("isjustshowadmincharged", false);
    }

    /**
     * 用户是机器人账号（用户类型 6）时抛出 message
     */
    public static void checkRobots(Long userId, String message) {
        // A missing user passes without an exception.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "usertype", new QFilter[]{new QFilter("id", "=", userId)});
        if (user != null && USERTYPE_ROBOT.equals(user.getString("usertype"))) {
            throw new KDBizException(message);
        }
    }

    /** Org view of the permission checks when an entity names none. */
    public static final String DEFAULT_ORG_VIEW = "15";

    /**
     * 系统参数开关，未设置时为 defaultValue
     */
    private static boolean param(String key, boolean defaultValue) {
        // The value is turned to text and parsed, so only "true" in any letter case is true; e.g.
        // "1" reads as false, and an unset key gives the default.
        Object value = BaseAppParameterServiceHelper.getParameterFromCache().get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value));
    }

    /** Ids of every enabled organisation. */
    public static List<Long> getAllOrgIds() {
        List<Long> ids = new ArrayList<>();
        // Organisations are filtered by enable equal to the text "1".
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("enable", "=", "1")})) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    /** Single-business-role mode: a user works under the one business role he selected. */
    public static boolean isEnableSingleBizRole() {
        return param("enablesinglebizrole", false);
    }


    /** The old admin model (admin types) instead of admin groups. */
    public static boolean hasEnableOldAdmin() {
        // Unlike most switches here, an unset parameter counts as enabled.
        return param("enableoldadmin", true);
    }

    /** Administrators govern as the super administrator strategy says. */
    public static boolean isSuperAdminStrategy() {
        return param("superadminstrategy", false);
    }

    /** The old data-rule model (data permissions per organisation). */
    public static boolean hasEnableOldDataRule() {
        // An unset parameter counts as enabled here too.
        return param("enableolddatarule", true);
    }



    /** Control type (DIM_ORG, DIM_NULL, ...) the entity's function permission is checked by. */
    public static String getDimTypeByEntityNum(String entityNum) {
        // A null or empty dimension is reported as "DIM_NULL".
        String dimension = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType().getDimension();
        return dimension == null || dimension.isEmpty() ? "DIM_NULL" : dimension;
    }

    /** Org view the entity's permissions are checked in. */
    public static String getPermOrgFuncId(String entityNum) {
        String view = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType().getOrgViewNumber();
        // Entities with no org view fall back to DEFAULT_ORG_VIEW.
        return view == null || view.isEmpty() ? DEFAULT_ORG_VIEW : view;
    }

    /** Both encodings of a control type: the dimension entity (small) and the big type. */
    public static String[] getSuitableDimType(String dimType) {
        // Null, "DIM_ORG" and "bos_org" all give the org pair, with the dimension entity first.
        if (dimType == null || "DIM_ORG".equals(dimType) || "bos_org".equals(dimType)) {
            return new String[]{"bos_org", "DIM_ORG"};
        }
        // When dimType is a key of permCtrlTypeMap, its mapped value goes first; otherwise it is
        // looked up in permCtrlTypeBigMap, and an unknown type such as "X" gives {"X", "X"}.
        Map<String, String> bigToSmall = IsoDimHelper.permCtrlTypeMap();
        if (bigToSmall.containsKey(dimType)) {
            return new String[]{bigToSmall.get(dimType), dimType};
        }
        String big = IsoDimHelper.permCtrlTypeBigMap().get(dimType);
        return new String[]{dimType, big == null ? dimType : big};
    }

    /** The field holding the entity's main dimension object, null when it has none. */
    public static String getCheckPermDimObjFieldKey(String entityNum) {
        // Asks for the main dimension, level "1".
        return getCheckPermDimObjFieldKey(EntityMetadataCache.getDataEntityType(entityNum), "1");
    }

    /** The field of the main ("1") or assistant ("2") dimension object, null when none. */
    public static String getCheckPermDimObjFieldKey(MainEntityType type, String level) {
        PermissionControlType ctrlType = type.getPermissionControlType();
        // Any level other than "2" selects the main dimension field; an empty field name is
        // returned as null.
        String field = "2".equals(level) ? ctrlType.getDataAssistDimensionField() : ctrlType.getDataDimensionField();
        return field == null || field.isEmpty() ? null : field;
    }

    /** Control types of the entities, by entity number. */
    public static Map<String, PermissionControlType> getPermControlTypeOptimize(Set<String> entityNums) {
        // Unlike the no-argument overload, this reads control types from the metadata cache, not
        // from t_perm_ent, and retries nothing.
        Map<String, PermissionControlType> map = new HashMap<>(16);
        for (String entityNum : entityNums) {
            map.put(entityNum, EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType());
        }
        return map;
    }

    /** The app id of an app given by id or by number; the text itself when it is neither. */
    public static String getAppIdFromSuspectedAppNum(String appIdOrNumber) {
        // Text that resolves to no app is returned unchanged, so callers get either an id or their
        // own input.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appIdOrNumber);
        return appInfo == null ? appIdOrNumber : appInfo.getId();
    }

    /** The entity's list is limited to objects of its main dimension. */
    public static boolean needDimControl(String entityNum) {
        PermissionControlType ctrlType = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType();
        // Both function control and a main dimension field are required; either one alone gives
        // false.
        return ctrlType.isControlFunction() && getCheckPermDimObjFieldKey(entityNum) != null;
    }


    /** Users, apps, entities and permission items of the request, loaded by id. */
    public static GetBaseDataDynMapResp getBaseDataDynMap(GetBaseDataDynMapReq req) {
        GetBaseDataDynMapResp resp = new GetBaseDataDynMapResp();
        // Each of the four sets is loaded separately, and an empty or null set costs no query.
        resp.setUserDynMap(load("bos_user", req.getUserIdSet()));
        resp.setAppDynMap(load("bos_devportal_bizapp", req.getAppIdSet()));
        resp.setEntDynMap(load("bos_entityobject", req.getEntNumSet()));
        resp.setPermItemDynMap(load("perm_permitem", req.getPermItemIdSet()));
        return resp;
    }

    private static Map<Object, DynamicObject> load(String entity, Set<?> ids) {
        // Empty or null ids give an empty map without querying.
        if (ids == null || ids.isEmpty()) {
            return new HashMap<>(0);
        }
        // The result is whatever map loadFromCache returns for an id IN filter.
        return BusinessDataServiceHelper.loadFromCache(entity, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
