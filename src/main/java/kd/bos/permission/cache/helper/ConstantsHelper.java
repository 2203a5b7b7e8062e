/*
 * Supplies the permission service's localized message texts, each fetched through
 * ResManager.loadKDString with its literal text, a key of the form ConstantsHelper_N and the
 * bos-mservice-permission project.
 */
package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

/**
 * 常用提示文本
 */
public class ConstantsHelper {

    /**
     * 入参为空的提示
     */
    public static String getInParaNull(String paramName) {
        // paramName is passed as the format argument for the %s placeholder.
        return ResManager.loadKDString("入参 %s 为空。", "ConstantsHelper_0", "bos-mservice-permission", paramName);
    }

    /**
     * 多条说明合为一段，以分号分隔
     */
    public static String getDesc_MultiItems(List<Object> items) {
        // Each item becomes text by String.valueOf, so a null item shows as "null"; the separator
        // is itself localized, and an empty list yields an empty string.
        return items.stream().map(String::valueOf).collect(Collectors.joining(ResManager.loadKDString("；", "ConstantsHelper_1", "bos-mservice-permission")));
    }

    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_2", "bos-mservice-permission");
    }

    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_3", "bos-mservice-permission");
    }

    public static String getUpdate() {
        return ResManager.loadKDString("修改", "ConstantsHelper_4", "bos-mservice-permission");
    }

    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_5", "bos-mservice-permission");
    }

    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_6", "bos-mservice-permission");
    }

    public static String getFieldPerm() {
        return ResManager.loadKDString("字段权限", "ConstantsHelper_7", "bos-mservice-permission");
    }

    public static String getDataRule() {
        return ResManager.loadKDString("数据规则", "ConstantsHelper_8", "bos-mservice-permission");
    }
}
