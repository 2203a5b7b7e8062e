package kd.bos.permission.cache.util;

/**
 * SQL 工具
 */
public class SqlUtil {

}
