/*
 * Stand-in for the host platform: texts of database error messages.
 */
package kd.bos.login.utils;

public class ErrorCodeUtils {

    public static String getDBIntralError() {
        return "database internal error";
    }

    public static String getSlipSignerror() {
        return ": ";
    }
}
