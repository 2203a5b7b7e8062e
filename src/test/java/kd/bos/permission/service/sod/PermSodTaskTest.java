/*
 * Runs the separation-of-duties scan task on a small permission model loaded from sod/sod.sql and
 * checks the report and detail rows it writes. Before each test every table in TABLES is emptied,
 * the script is reloaded and the current user is set to 1, the expected message receiver. After
 * each test the "other" scan marker is removed. Each scan uses a task registered with the schedule
 * helper under a nanosecond-time id. The tests compare the risks found, read back as "rule:risk
 * entity:risk object:dimension" strings, with PLAN_RISKS or with single entries while they vary
 * roles, business roles, disabled permissions, user filters and batch limits.
 */
package kd.bos.permission.service.sod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.sod.SODUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class PermSodTaskTest {

    /**
     * Every table the scan reads or writes. All of them are cleared before the script runs, so
     * rows inserted by one test never reach the next.
     */
    private static final String[] TABLES = {"t_sec_user", "t_org_org", "t_org_structure", "t_meta_bizcloud", "t_meta_bizapp",
            "t_meta_entitydesign", "t_perm_permitem", "t_perm_bizobjapp", "t_perm_functionperm", "t_perm_functionpermquery",
            "t_perm_role", "t_perm_rolepermdetial", "t_perm_userrole", "t_perm_disfunperm", "t_sec_usergroup",
            "t_sec_usergroupstaff", "t_perm_usrgrprole", "t_perm_bizrole", "t_perm_bizrolecomrole", "t_perm_bizroleperm",
            "t_perm_bizroledisperm", "t_perm_bizroleorg", "t_perm_userbizrole", "t_perm_usrgrpbizrole",
            "t_perm_userpermdetail", "t_perm_superuser", "t_perm_admintype", "t_perm_adminscheme", "t_perm_adminschemeentry",
            "t_perm_adminschemedetail", "t_perm_admingroup", "t_perm_admingroupfunperm", "t_perm_useradmingroup",
            "t_perm_sodrulegroup", "t_perm_sodrule", "t_perm_sodruleentry", "t_perm_sodplan", "t_perm_sodplanentry",
            "t_perm_sodreport", "t_perm_sodreportdetail", "t_msg_message", "t_bas_formparameter"};

    /** The risks of the example plan: rule:risk entity:risk object:dimension. */
    private static final Set<String> PLAN_RISKS = Set.of(
            "11:bos_user:11:101", "11:bos_user:12:103", "11:bos_user:13:102", "11:bos_user:15:0", "11:bos_user:19:101",
            "11:perm_admingroup:801:0", "11:perm_admintype:701:0", "11:perm_busirole:603:0", "11:perm_role:r_both:0",
            "12:bos_user:11:101", "12:bos_user:16:101", "12:perm_busirole:603:0",
            "13:bos_user:20:0", "13:bos_usergroup:502:0");

    @BeforeEach
    void data() {
        for (String table : TABLES) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:/sod/sod.sql'");
        // User 1 runs the scan; the message check later expects the receiver list "[1]".
        RequestContext.get().setUserId("1");
    }

    @AfterEach
    void otherScan() {
        // Needed because one test marks "other" as running; if the marker were left in place it
        // would block the scans of the tests that follow.
        SODUtils.removePermSodTask("other");
    }

    private static PermSodTask task() {
        PermSodTask task = new PermSodTask();
        // nanoTime gives each call its own id, which is registered with the schedule helper before
        // the task is given it.
        String taskId = Long.toString(System.nanoTime());
        ScheduleServiceHelper.register(new TaskInfo(taskId, "sod-job"));
        task.setTaskId(taskId);
        return task;
    }

    private static void scan(PermSodTask task, Map<String, Object> params) {
        task.execute(RequestContext.get(), params);
    }

    private static void scan(Map<String, Object> params) {
        scan(task(), params);
    }

    private static Map<String, Object> plan21() {
        // "id" holds a list of plan ids; 21 is the example plan whose full risk set is PLAN_RISKS.
        Map<String, Object> params = new HashMap<>();
        params.put("id", List.of(21L));
        return params;
    }

    private static void sql(String sql) {
        DB.execute(DBRoute.basedata, sql);
    }

    private static Set<String> risks() {
        // Only detail rows with a risk type count as risks; rows without one are left out. A
        // TreeSet sorts the strings, so set comparisons print in a stable order.
        return DB.query(DBRoute.basedata, "select fruleid, frisktype, friskid, fctrlobject from t_perm_sodreportdetail"
                + " where frisktype is not null", rs -> {
            Set<String> result = new TreeSet<>();
            while (rs.next()) {
                // getLong returns 0 for an SQL NULL, so a risk without a control object reads as,
                // for example, "11:bos_user:15:0".
                result.add(rs.getLong(1) + ":" + rs.getString(2) + ":" + rs.getString(3) + ":" + rs.getLong(4));
            }
            return result;
        });
    }

    private static String report(String columns) {
        // Joins every column of the report rows with commas, e.g. "21,1,1,10,3,2,15", and returns
        // null when no report row exists, so a test can assert that no report was written.
        return DB.query(DBRoute.basedata, "select " + columns + " from t_perm_sodreport", rs -> {
            StringBuilder result = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    result.append(i > 1 ? "," : "").append(rs.getString(i));
                }
            }
            return result.length() == 0 ? null : result.toString();
        });
    }

    private static int count(String sql) {
        // First column of the first row, or 0 when the query returns no rows.
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getInt(1) : 0);
    }

    @Test
    void aPlanReportsExactlyWhoHoldsBothSidesOfARuleAndSendsTheMessage() {
        scan(plan21());
        // Exact equality: the scan must find every expected risk and no other.
        assertEquals(new TreeSet<>(PLAN_RISKS), risks());
        // the disabled mutex item of R1 is noted; the status is finished, counts are per risk level
        assertEquals(1, count("select count(1) from t_perm_sodreportdetail where fruleid = 11 and fmutexitem = '1003'"
                + " and fdescription = 'PermSodReporter_5'"));
        // Plan 21, status 1 and start mode 1. The level counts high 10, middle 3 and low 2 add up
        // to the total of 15.
        assertEquals("21,1,1,10,3,2,15", report("fplanid, frunstatus, fstartmode, fhigh, fmiddle, flow, ftotal"));
        assertEquals(1, count("select count(1) from t_msg_message where freceivers = '[1]'"));
    }

    @Test
    void aRuleGroupOfAnUnknownEntityIsNotedAndTheOtherGroupsAreScanned() {
        // Group 4 names an entity that does not exist; its rule 14 is added to plan 21 through the
        // plan entry below.
        sql("insert into t_perm_sodrulegroup (fid, fnumber, fname, fentitytype) values (4, 'G-X', 'Unknown', 'no_such_entity')");
        sql("insert into t_perm_sodrule (fid, fnumber, fname, fenable, fgroupid, frisk, fmainitem) values (14, 'R4', 'X vs Y', '1', 4, 'low', 'x1')");
        sql("insert into t_perm_sodruleentry (fentryid, fid, fmutexitem) values (5, 14, 'x2')");
        sql("insert into t_perm_sodplanentry (fentryid, fid, fruleid) values (4, 21, 14)");
        scan(plan21());
        assertEquals(new TreeSet<>(PLAN_RISKS), risks());
        // The unknown entity is noted exactly once with PermSodReporter_3, and the other groups
        // still give exactly PLAN_RISKS.
        assertEquals(1, count("select count(1) from t_perm_sodreportdetail where fdescription = 'PermSodReporter_3'"));
    }

    @Test
    void anUnknownPlanStartedByHandScansNothingAndSendsNoMessage() {
        Map<String, Object> params = new HashMap<>();
        // The plan is looked up by number instead of id and started by hand with start mode "0";
        // an unknown number leaves no report and sends no message.
        params.put("number", "NO-SUCH-PLAN");
        params.put("startmode", "0");
        scan(params);
        assertNull(report("fid"));
        assertEquals(0, count("select count(1) from t_msg_message"));
    }

    @Test
    void whileAnotherScanRunsNoneStarts() {
        // Marks "other" as a running scan; null is the expected return for this first
        // registration. While the marker is set, the scan for plan 21 writes no report.
        assertNull(SODUtils.addPermSodTask("other"));
        scan(plan21());
        assertNull(report("fid"));
    }

    @Test
    void aStoppedScanEndsStoppedWithoutRisks() {
        PermSodTask task = task();
        // Stopping the task before it executes still writes a report, with status 2 and no risk
        // rows.
        task.stop();
        scan(task, plan21());
        assertEquals("2", report("frunstatus"));
        assertEquals(Set.of(), risks());
    }

    @Test
    void aMutexDimensionWithItsSubordinatesCoversTheMainOne() {
        // dave audits from the root org down: his creator org 101 lies under it
        sql("update t_perm_userrole set forgid = 100, fisincludesuborg = '1' where fid = 5");
        // Widening role grant 5 to org 100 with its subordinates makes user 14 a risk for rule 11
        // on org 101.
        scan(plan21());
        assertTrue(risks().contains("11:bos_user:14:101"));
    }

    @Test
    void anItemGrantedTwiceOnOneOrgCoversItsSubordinatesWhenOneGrantIncludesThem() {
        // kate creates on East 1 and audits East twice: once on East alone, once with its subordinates
        sql("insert into t_sec_user (fid, fnumber, fname, fenable) values (21, 'kate', 'Kate', '1')");
        // User 21 creates on org 103 and audits on 101 twice, once without and once with
        // subordinates; the grant that includes them covers 103, so the risk appears there.
        sql("insert into t_perm_userpermdetail (fentryid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimtype, fdimid, fisincludesub) values"
                + " ('d2', 21, 'app1', 'ent_bill', 'pi_create', 'bos_org', 103, '0'),"
                + " ('d3', 21, 'app1', 'ent_bill', 'pi_audit', 'bos_org', 101, '0'),"
                + " ('d4', 21, 'app1', 'ent_bill', 'pi_audit', 'bos_org', 101, '1')");
        scan(plan21());
        assertTrue(risks().contains("11:bos_user:21:103"));
    }

    @Test
    void anItemDisabledByABusinessRoleTakesOffOnlyTheDimensionItDisables() {
        // BR1 (West) disables the audit item: carol's West audit goes, ivy's East audit stays
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (1, 601, 'app1', 'ent_bill', 'pi_audit')");
        // Only business role 601 disables the audit item: user 19's risk on 101 stays and user
        // 13's risk on 102 is gone.
        scan(plan21());
        Set<String> risks = risks();
        assertTrue(risks.contains("11:bos_user:19:101"));
        assertTrue(!risks.contains("11:bos_user:13:102"));
    }

    @Test
    void anItemABusinessRoleForbidsStaysWithOtherHoldersOfItsCommonRole() {
        // jack holds R-BOTH directly on East 1; BR4, built on R-BOTH, forbids the audit item
        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg)"
                + " values (11, 20, 'r_both', 'bos_org', 103, '0')");
        sql("insert into t_perm_bizrole (fid, fnumber, fname, fenable) values (604, 'BR4', 'Both, no audit', '1')");
        sql("insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (4, 604, 'r_both')");
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (1, 604, 'app1', 'ent_bill', 'pi_audit')");
        // The audit item is disabled only through business role 604, which user 20 does not hold,
        // so the direct r_both grant on org 103 still yields the risk.
        scan(plan21());
        assertTrue(risks().contains("11:bos_user:20:103"));
    }

    @Test
    void anItemDisabledByABusinessRoleTheUserDoesNotHoldStays() {
        // BR1 (West, held by ivy's group) and BR4 (East, held by nobody) disable the audit item
        sql("insert into t_perm_bizrole (fid, fnumber, fname, fenable) values (604, 'BR4', 'East, no audit', '1')");
        // Business role 604 is scoped to org 101 without subordinates and has no holder, so its
        // disabled item must not remove user 19's risk.
        sql("insert into t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg) values (4, 604, 'bos_org', 101, '0')");
        sql("insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
                + " values (1, 601, 'app1', 'ent_bill', 'pi_audit'), (2, 604, 'app1', 'ent_bill', 'pi_audit')");
        scan(plan21());
        assertTrue(risks().contains("11:bos_user:19:101"));
    }

    @Test
    void aUserHoldingOneRoleDirectlyAndTheOtherThroughABusinessRoleIsReported() {
        // bob holds the creator role directly and BR3, which holds the auditor role;
        // carol holds BR1, which holds the creator role, and the auditor role directly
        sql("insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (4, 12, 603)");
        sql("insert into t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg)"
                + " values (11, 13, 'r_audit', 'bos_org', 102, '0')");
        scan(plan21());
        Set<String> risks = risks();
        assertTrue(risks.contains("12:bos_user:12:0"));
        assertTrue(risks.contains("12:bos_user:13:0"));
    }

    @Test
    void withoutItsDisabledPermissionAUserIsReported() {
        // With no disabled permissions left, user 16 becomes a risk under rule 11 on org 101.
        sql("delete from t_perm_disfunperm");
        scan(plan21());
        assertTrue(risks().contains("11:bos_user:16:101"));
    }

    @Test
    void thePlanUserFilterKeepsOtherUsersOut() {
        // The filter on user number admits only two users. Risks on other entity types are not
        // filtered, so only the bos_user entries are compared below.
        sql("update t_perm_sodplan set fuserfilter = '{\"field\":\"number\",\"cp\":\"in\",\"value\":[\"alice\",\"carol\"]}'");
        scan(plan21());
        Set<String> userRisks = new TreeSet<>();
        for (String risk : risks()) {
            if (risk.contains(":bos_user:")) {
                userRisks.add(risk);
            }
        }
        assertEquals(Set.of("11:bos_user:11:101", "11:bos_user:13:102", "12:bos_user:11:101"), userRisks);
    }

    @Test
    void batchesOfOneGiveTheSameRisks() {
        // Batch sizes of 1 for rules, users and entities; the risk set must not depend on how the
        // work is split.
        sql("insert into t_bas_formparameter (fformid, fkey, fvalue) values ('perm_sod_report', 'permsodrulelimit', '1'),"
                + " ('perm_sod_report', 'permsoduserlimit', '1'), ('perm_sod_report', 'permsodentitylimit', '1')");
        scan(plan21());
        assertEquals(new TreeSet<>(PLAN_RISKS), risks());
    }

    @Test
    void theDetailLimitAbortsTheScan() {
        // A detail limit of 2 is below the plan's number of risks, so the scan aborts with status
        // 4.
        sql("insert into t_bas_formparameter (fformid, fkey, fvalue) values ('perm_sod_report', 'permsodreportdetaillimit', '2')");
        scan(plan21());
        assertEquals("4", report("frunstatus"));
    }
}
