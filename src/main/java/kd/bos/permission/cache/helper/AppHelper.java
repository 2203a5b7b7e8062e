/*
 * Looks up app metadata for permission code: an app's own or original (extended) id, its cloud,
 * its localised name, and app records keyed by id or number. Queries on the meta route read names
 * in the request's current language through a left join, so an app with no name in that language
 * still appears, with a null name. appendIn adds an IN condition only when a collection is given.
 */
package kd.bos.permission.cache.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.App;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 应用元数据帮助类
 */
public class AppHelper {

    /**
     * 表单所属的应用ID，查不到时为 defaultAppId
     */
    public static String getCurAppId(String formNumber, String defaultAppId) {
        String appId = StringUtils.isEmpty(formNumber) ? null : BizAppServiceHelp.getAppIdByFormNum(formNumber);
        // An empty form number skips the lookup; an empty result falls back to defaultAppId.
        return StringUtils.isEmpty(appId) ? defaultAppId : appId;
    }

    /**
     * 应用的元数据信息
     */
    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAppInfo(appId);
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        // The cast picks the Set overload; null means all apps.
        return getExtAppAndOrgnlAppRel((Set<String>) null);
    }

    public static Map<String, String> getExtAppAndOrgnlAppRel(String appId) {
        Set<String> appIds = new HashSet<>(1);
        appIds.add(appId);
        return getExtAppAndOrgnlAppRel(appIds);
    }

    /**
     * App id to the id of its original app (itself when it extends none); all apps when null or
     * empty.
     * An asked id that is no app maps to itself.
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel(Set<String> appIds) {
        // Null and empty sets both mean no filter, so an empty set returns every app.
        QFilter[] filters = appIds == null || appIds.isEmpty() ? new QFilter[0] : new QFilter[]{new QFilter("id", "in", appIds)};
        Map<String, String> rel = new HashMap<>(16);
        if (appIds != null) {
            // Seeding happens before the query so that found rows overwrite it. For example, {a}
            // where a extends b gives a→b.
            appIds.forEach(id -> rel.put(id, id));
        }
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id, masterid", filters)) {
            String masterId = app.getString("masterid");
            // A blank masterid, including one of only whitespace, means the app extends none, so
            // the app maps to its own id.
            rel.put(app.getString("id"), masterId == null || masterId.trim().isEmpty() ? app.getString("id") : masterId);
        }
        return rel;
    }

    /**
     * App id to its row with bizcloud.id and bizcloud.name.
     */
    public static Map<String, DynamicObject> getCloudMap(List<String> appIds) {
        SqlBuilder sql = new SqlBuilder().append("SELECT a.fid, a.fbizcloudid, l.fname FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizcloud_l l ON l.fid = a.fbizcloudid AND l.flocaleid = ? WHERE 1 = 1",
                RequestContext.get().getLang().name());
        // A null list adds no condition, so getCloudMap(null) returns every app.
        appendIn(sql, "a.fid", appIds);
        return DB.query(DBRoute.meta, sql, rs -> {
            Map<String, DynamicObject> map = new HashMap<>(16);
            while (rs.next()) {
                // bizcloud.id comes from the app row and bizcloud.name from the left join, so the
                // name is null when the cloud has no name in the current language.
                DynamicObject app = new DynamicObject(new DynamicObjectType("bos_devportal_bizapp"));
                app.set("id", rs.getString(1));
                app.set("bizcloud.id", rs.getString(2));
                app.set("bizcloud.name", rs.getString(3));
                map.put(rs.getString(1), app);
            }
            return map;
        });
    }

    /**
     * App id to name in the current language; params may hold "appIdSet" and "deployStatusSet".
     */
    public static Map<String, String> getAppIdNameMap(Map<String, Object> params) {
        SqlBuilder sql = new SqlBuilder().append("select a.fid, l.fname from t_meta_bizapp a left join t_meta_bizapp_l l"
                + " on l.fid = a.fid and l.flocaleid = ? where 1 = 1", RequestContext.get().getLang().name());
        // Each absent key leaves its column unfiltered; getAllAppIdNameMap passes an empty map to
        // get every app.
        appendIn(sql, "a.fid", (Collection<?>) params.get("appIdSet"));
        appendIn(sql, "a.fdeploystatus", (Collection<?>) params.get("deployStatusSet"));
        return DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> map = new HashMap<>(16);
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
            return map;
        });
    }

    public static Map<String, String> getAllAppIdNameMap() {
        return getAppIdNameMap(new HashMap<>(0));
    }

    /**
     * Apps whose field ("id" or "number") is one of the keys, by key.
     */
    public static Map<String, Set<App>> getAppMap(Set<String> keys, String byField) {
        Map<String, Set<App>> map = new HashMap<>(16);
        // Names are loaded for all apps once and then looked up per row; an app without a
        // localised name gets a null name.
        Map<String, String> names = getAllAppIdNameMap();
        for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id, number",
                new QFilter[]{new QFilter(byField, "in", keys)})) {
            App one = new App(app.getString("id"), app.getString("number"), names.get(app.getString("id")));
            // Grouping uses the filtered field, so each returned key is one of the asked keys;
            // keys with no app are absent rather than mapped to empty sets.
            map.computeIfAbsent(app.getString(byField), k -> new HashSet<>()).add(one);
        }
        return map;
    }

    /** The column's IN condition, unless the values are null (no filter). */
    static void appendIn(SqlBuilder sql, String column, Collection<?> values) {
        if (values != null) {
            sql.appendIn(" and " + column, values);
        }
    }
}
