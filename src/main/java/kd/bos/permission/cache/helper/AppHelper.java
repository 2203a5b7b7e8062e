package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用帮助类
 */
public class AppHelper {

    // step 5: app metadata

    /**
     * 应用的元数据，按应用ID或编码查找，找不到返回 null
     */
    public static AppInfo getMetaAppInfo(String appIdOrNumber) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, number, bizcloud",
                new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber)).toArray());
        return null == app ? null : new AppInfo(app.getString("id"), app.getString("number"), app.getString("bizcloud"));
    }
}
