package kd.bos.permission.cache.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * 权限日志工具
 */
public class PermLogUtil {

    /**
     * 新的权限日志编号：PL + 日期 + 序号
     */
    public static String getPermLogFnumber() {
        return "PL" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + DB.genLongId("t_perm_log");
    }
}
