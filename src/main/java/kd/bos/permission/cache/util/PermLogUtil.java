/*
 * Produces permission log numbers from database id sequences, one at a time or as an array of
 * count numbers sharing the same day prefix.
 */
package kd.bos.permission.cache.util;

import java.text.SimpleDateFormat;
import java.util.Date;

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

    /** count new log numbers at once. */
    public static String[] getPermLogFnumbers(int count) {
        // Batch numbers are "PL", eight date digits in the JVM's default zone, then the generated
        // id.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Ids come from the t_perm_log sequence, while the single-number method uses
        // t_perm_permlog.
        long[] ids = DB.genLongIds("t_perm_log", count);
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = "PL" + day + ids[i];
        }
        return numbers;
    }
}
