package kd.bos.permission.cache.util;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

}
