package kd.bos.permission.cache.util;

/**
 * 字符串工具
 */
public class StrUtil {

}
