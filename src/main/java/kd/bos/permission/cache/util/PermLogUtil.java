package kd.bos.permission.cache.util;

import kd.bos.db.DB;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 生成新的权限日志编号
     */
    public static String getPermLogFnumber() {
        return String.valueOf(DB.genLongId("t_perm_permlog"));
    }
}
