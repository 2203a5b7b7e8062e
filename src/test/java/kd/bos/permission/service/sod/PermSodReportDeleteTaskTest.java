/*
 * Tests the purge task for SOD reports on data from sod/purge.sql, after the plan, report and form
 * parameter tables have been emptied. By default the task removes reports past a kept number of
 * days and, per plan, those beyond a kept count, keeping a running report. Both limits can be
 * overridden by perm_sod_report form parameters, whose values may be stored JSON-quoted.
 */
package kd.bos.permission.service.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class PermSodReportDeleteTaskTest {

    @BeforeEach
    void reports() {
        for (String table : new String[]{"t_perm_sodplan", "t_perm_sodreport", "t_bas_formparameter"}) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:/sod/purge.sql'");
    }

    private static List<Long> left() {
        return DB.query(DBRoute.basedata, "select fid from t_perm_sodreport order by fid", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    private static void purge() {
        // Runs with an empty parameter map, so the limits come only from the form parameters or
        // the task's defaults.
        new PermSodReportDeleteTask().execute(RequestContext.get(), new HashMap<>());
    }

    private static void parameter(String key, String value) {
        DB.execute(DBRoute.basedata, "insert into t_bas_formparameter (fformid, fkey, fvalue) values ('perm_sod_report', ?, ?)",
                new Object[]{key, value});
    }

    @Test
    void reportsPastTheKeptDaysAndBeyondTheKeptCountPerPlanGo() {
        purge();
        // the running report 36 is kept; of the others of plan 22 the three newest stay
        assertEquals(List.of(31L, 32L, 33L, 36L), left());
    }

    @Test
    void theKeptDaysAndCountAreParameters() {
        // Both limits are set here: 2 kept days and a per-plan count of 10, after which only
        // report 31 remains.
        parameter("sodreportexpire", "2");
        // Stored with JSON quotes, yet still read as the number 10.
        parameter("sodreportplanexpire", "\"10\"");
        purge();
        assertEquals(List.of(31L), left());
    }

    @Test
    void aNonNumericParameterFails() {
        parameter("sodreportexpire", "\"abc\"");
        // A non-numeric day count throws before anything is deleted, so all 7 fixture reports
        // remain.
        assertThrows(NumberFormatException.class, PermSodReportDeleteTaskTest::purge);
        assertEquals(7, left().size());
    }
}
