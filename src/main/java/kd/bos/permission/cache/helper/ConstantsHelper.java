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
        return ResManager.loadKDString("入参 %s 为空。", "ConstantsHelper_0", "bos-mservice-permission", paramName);
    }

    /**
     * 多条说明合为一段，以分号分隔
     */
    public static String getDesc_MultiItems(List<Object> items) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(ResManager.loadKDString("；", "ConstantsHelper_1", "bos-mservice-permission")));
    }
}
