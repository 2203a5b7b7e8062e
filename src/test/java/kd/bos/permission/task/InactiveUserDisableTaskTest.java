/*
 * Tests the scheduled task that disables users who have not logged in for a set number of days.
 * Each test seeds nine users covering every exclusion, with user 7 as the current user. It sets
 * the on switch and the day count as system parameters, then runs the task once. Results are read
 * back as users that user 7 forbade, each with its operation-log text. The on switch must be the
 * plain value true. A day count that is not a plain number falls back to 90, and a switched-off
 * task only changes its own schedule row.
 */
package kd.bos.permission.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class InactiveUserDisableTaskTest {

    @BeforeEach
    void users() {
        for (String table : new String[]{"t_sec_user", "t_perm_useradmintags", "t_sch_schedule", "t_bas_sysparameter", "t_log_operation"}) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        // Ages in days: 10 logged in 40 ago. 11 never logged in and was created 100 ago. 12 is an
        // admin (tagged below), 13 has type '6', 14 is already forbidden, 15 logged in 2 ago, 16
        // was created 3 ago and never logged in, 17 is not enabled and 18 logged in 100 ago.
        DB.execute(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fusertype, fenable, fisforbidden, flastlogintime, fcreatetime) values "
                + "(10, 'stale', '1', '1', '0', dateadd('DAY', -40, now()), dateadd('DAY', -400, now())),"
                + "(11, 'never', '1', '1', '0', null, dateadd('DAY', -100, now())),"
                + "(12, 'tagged', '1', '1', '0', dateadd('DAY', -40, now()), dateadd('DAY', -400, now())),"
                + "(13, 'type6', '6', '1', '0', dateadd('DAY', -40, now()), dateadd('DAY', -400, now())),"
                + "(14, 'forbidden', '1', '1', '1', dateadd('DAY', -40, now()), dateadd('DAY', -400, now())),"
                + "(15, 'recent', '1', '1', '0', dateadd('DAY', -2, now()), dateadd('DAY', -400, now())),"
                + "(16, 'newbie', '1', '1', '0', null, dateadd('DAY', -3, now())),"
                + "(17, 'disabled', '1', '0', '0', dateadd('DAY', -40, now()), dateadd('DAY', -400, now())),"
                + "(18, 'old', '1', '1', '0', dateadd('DAY', -100, now()), dateadd('DAY', -400, now()))");
        DB.execute(DBRoute.basedata, "insert into t_perm_useradmintags (fid, fuserid) values (1, 12)");
        // The task's own schedule row starts with status '1'.
        DB.execute(DBRoute.basedata, "insert into t_sch_schedule (fid, fstatus) values ('5HYA=THH71B6', '1')");
        // User 7 is expected to be stamped as the disabler and as the schedule's modifier.
        RequestContext.get().setUserId("7");
    }

    /**
     * A null day count leaves that parameter row out.
     */
    private static void parameters(String enabled, String days) {
        DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values (?, ?)", new Object[]{"inactiveuserdisable", enabled});
        if (days != null) {
            DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values (?, ?)", new Object[]{"inactiveuserdisabletime", days});
        }
    }

    /**
     * Keeps only users forbidden by 7 that have a disable time, each with its log text. The log is
     * joined on the id as text, so a user without a log maps to null.
     */
    private static Map<Long, String> forbiddenBy7() {
        return DB.query(DBRoute.basedata, "select u.fid, l.fopdesc from t_sec_user u left join t_log_operation l on l.fbillid = cast(u.fid as varchar)"
                + " where u.fisforbidden = '1' and u.fuserdisablerid = 7 and u.fuserdisabletime is not null", rs -> {
            Map<Long, String> result = new HashMap<>();
            while (rs.next()) {
                result.put(rs.getLong(1), rs.getString(2));
            }
            return result;
        });
    }

    private static void run() {
        new InactiveUserDisableTask().execute(RequestContext.get(), Collections.emptyMap());
    }

    @Test
    void disablesStaleUntaggedEnabledUsersOfAnotherTypeAndLogsEach() {
        // At 30 days, 10 (40 days), 11 (never logged in, created 100 ago) and 18 (100 days) are
        // disabled. The others are admin, type '6', already forbidden, recent, too new or not
        // enabled.
        parameters("true", "30");
        run();
        // The log text carries the day count used, here 30.
        String desc = "用户连续超过30天未登录，系统自动禁用。";
        assertEquals(Map.of(10L, desc, 11L, desc, 18L, desc), forbiddenBy7());
    }

    @Test
    void withoutANumberOfDaysNinetyAreTaken() {
        // The day count is a JSON string, not a number, so 90 applies. Only 11 and 18, both at 100
        // days, pass it; 10 at 40 days stays.
        parameters("true", "\"30\"");
        run();
        assertEquals(Map.of(11L, "用户连续超过90天未登录，系统自动禁用。", 18L, "用户连续超过90天未登录，系统自动禁用。"), forbiddenBy7());
    }

    @Test
    void switchedOffItDisablesItsOwnScheduleOnly() {
        // The switch value is a quoted string rather than true, so the task treats it as off.
        parameters("\"true\"", "30");
        run();
        assertEquals(Map.of(), forbiddenBy7());
        // Switched off, the task sets its schedule status to '0' and records user 7 as its
        // modifier.
        assertEquals("0", DB.query(DBRoute.basedata, "select fstatus from t_sch_schedule where fmodifierid = 7",
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
