/*
 * Stand-in for the host platform: the string helpers of kd.bos.dataentity.utils.
 */
package kd.bos.dataentity.utils;

import java.util.Objects;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String substringAfter(String s, String separator) {
        int at = s == null ? -1 : s.indexOf(separator);
        return at < 0 ? "" : s.substring(at + separator.length());
    }

    public static String substringBefore(String s, String separator) {
        int at = s == null ? -1 : s.indexOf(separator);
        return at < 0 ? s : s.substring(0, at);
    }

    public static String substringBeforeLast(String s, String separator) {
        int at = s == null ? -1 : s.lastIndexOf(separator);
        return at < 0 ? s : s.substring(0, at);
    }

    /** A domestic mobile number: eleven digits starting with 1. */
    public static boolean isPhoneNumberValid(String phone) {
        return phone != null && MOBILE.matcher(phone).matches();
    }
}
