/*
 * Stand-in for the host platform: date helpers of the org service.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;

public class Utils {

    /** Now plus the number of days (negative: past). */
    public static Date getDate(int dayOffset) {
        return addDay(new Date(), dayOffset);
    }

    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
