/*
 * Converts between java.util.Date and LocalDate in the JVM's default time zone, mapping a
 * LocalDate to midnight at the start of that day.
 */
package kd.bos.permission.cache.util;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

/**
 * 日期转换工具（系统时区）
 */
public class DateUtil {

    public static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate localDate) {
        return Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
