package kd.bos.permission.cache.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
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
        return StringUtils.isEmpty(appId) ? defaultAppId : appId;
    }

    /**
     * 应用的元数据信息
     */
    public static AppInfo getMetaAppInfo(String appId) {
        return AppMetadataCache.getAppInfo(appId);
    }
}
