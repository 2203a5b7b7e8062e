/*
 * Exercises the user-to-role assignment service against the basedata database. Each test starts
 * from the state rebuilt by load, which empties every listed table, replays a SQL script and sets
 * the current user. The test then calls a static or instance service method and checks the rows
 * left in t_perm_userrole, t_perm_userformshow and t_bd_log. Small builders assemble request
 * objects, and query helpers turn table contents into values that can be compared.
 * UsrGrpBusiRoleServiceTest reuses load and logReq, so changes to either affect both test classes.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserRoleServiceTest {

    /**
     * load deletes only from these tables, so any table a test or the script writes must be listed
     * here, or its rows survive into the next test.
     */
    static final String[] TABLES = {"t_sec_user", "t_perm_superuser", "t_org_org", "t_perm_ctrltype", "t_perm_role",
            "t_perm_rolepermdetial", "t_perm_roledatarule", "t_perm_roledatarule_prop", "t_perm_userformshow",
            "t_meta_entitydesign", "t_meta_bizapp", "t_bas_sysparameter", "t_perm_bizrole", "t_perm_bizrolecomrole",
            "t_perm_bizroleperm", "t_sec_usergroup", "t_perm_userrole", "t_bd_log", "t_perm_useradmingroup",
            "t_perm_admingroup", "t_perm_admingroupdim", "t_perm_admingroupuser", "t_perm_admingrouprole",
            "t_perm_usrgrpbizrole", "t_sec_usergroupstaff"};

    /** Clears the tables of the role examples and loads the rows the README example loads. */
    static void load() throws IOException {
        for (String table : TABLES) {
            // Emptying the tables before the script runs keeps the fixed ids inserted by the
            // script and by earlier tests from colliding.
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        String script = new String(Files.readAllBytes(Paths.get("src/test/resources/role/roles.sql")), StandardCharsets.UTF_8);
        // The split happens only at a semicolon followed by optional whitespace and then a
        // newline, so a semicolon followed by more text on the same line does not end a statement.
        for (String statement : script.split(";\\s*\n")) {
            // (?m) makes ^ and $ match at each line, so every line starting with -- is blanked. A
            // chunk holding only comments becomes empty and is skipped, while a comment after code
            // on the same line is kept.
            String sql = statement.replaceAll("(?m)^--.*$", "").trim();
            if (!sql.isEmpty()) {
                DB.execute(DBRoute.basedata, sql);
            }
        }
        // Every test starts as user 1. importPreCheckRefusesDuplicatesScopeAndOtherImportTypes
        // switches to user 102, and this line resets the user for the next test.
        RequestContext.get().setUserId("1");
    }

    @BeforeEach
    void data() throws IOException {
        load();
    }

    /**
     * Logging is switched on for form perm_userrole with op assign. Several tests look for that op
     * text in the stored log content.
     */
    static PermLogReq logReq() {
        PermLogReq req = new PermLogReq();
        req.setSignPermLog(true);
        req.setFormIdentity("perm_userrole");
        req.setOp("assign");
        return req;
    }

    /**
     * Builds one user and dimension row with sub-dimensions always included. A null start or end
     * is passed through unchanged.
     */
    private static UserDimReq row(long userId, long dimId, Date start, Date end) {
        UserDimReq row = new UserDimReq();
        row.setUserId(userId);
        row.setDimId(dimId);
        row.setIncludeSub(true);
        row.setStartTime(start);
        row.setEndTime(end);
        return row;
    }

    /**
     * Builds a role-centred request on dimension type bos_org. Either list may be null, and the
     * tests pass null for the side they do not use.
     */
    private static RoleAssignUserDimReq roleReq(String roleId, List<UserDimReq> add, List<UserDimReq> del) {
        RoleAssignUserDimReq req = new RoleAssignUserDimReq();
        req.setRoleId(roleId);
        req.setDimType("bos_org");
        req.setAddList(add);
        req.setDelList(del);
        return req;
    }

    /**
     * Each assignment becomes role/user/org, e.g. R1/101/201, sorted by those columns. Comparing
     * whole lists therefore also catches duplicate rows.
     */
    private static List<String> assignments() {
        return DB.query(DBRoute.basedata, "select froleid, fuserid, forgid from t_perm_userrole order by froleid, fuserid, forgid", rs -> {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1) + "/" + rs.getLong(2) + "/" + rs.getLong(3));
            }
            return result;
        });
    }

    private static int count(String sql) {
        // Returns the first column of the first row, or -1 when the query yields no row.
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static String logContent() {
        // Only the first log row is read, or null when there is none, so tests using this expect
        // exactly one log entry.
        return DB.query(DBRoute.basedata, "select fcontent from t_bd_log", rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * start and end are raw SQL spliced into the statement, such as "null" or dateadd('DAY', -1,
     * now()), while id, role, user and org are bound parameters. Every row gets dimension type
     * bos_org and includes sub-orgs.
     */
    private static void insertAssignment(String id, String roleId, long userId, long orgId, String start, String end) {
        DB.execute(DBRoute.basedata, "insert into t_perm_userrole (fid, froleid, fuserid, forgid, fdimtype, fisincludesuborg, fstarttime, fendtime)"
                + " values (?, ?, ?, ?, 'bos_org', '1', " + start + ", " + end + ")", new Object[]{id, roleId, userId, orgId});
    }

    @Test
    void roleCentredAssignSkipsUnknownUserLogsAndRefreshesWorkbench() {
        // The 101 row is stored. The 999 row only adds its message to the result, and the call
        // still reports success.
        PermResult result = UserRoleService.roleAssignUserDim(
                List.of(roleReq("R1", List.of(row(101, 201, null, null), row(999, 201, null, null)), null)), logReq());
        assertTrue(result.isOk());
        assertTrue(result.getMsg().contains("用户[999]，不存在"));
        assertEquals(List.of("R1/101/201"), assignments());
        assertEquals(0, count("select count(*) from t_perm_userformshow"));
        // logReq sets no app id, so APP9 in the log content comes from the loaded data, not from
        // the request.
        assertTrue(logContent().contains("\"form_identity\":\"perm_userrole\""));
        assertTrue(logContent().contains("\"app_id\":\"APP9\""));
    }

    @Test
    void userCentredRevokeDeletesTheAssignment() {
        // Seeds the assignment that the delete entry below matches on role R1, user 101 and org
        // 201. The add list is empty rather than null.
        insertAssignment("A1", "R1", 101, 201, "null", "null");
        UserAssignDimRoleReq req = new UserAssignDimRoleReq();
        req.setUserId(101L);
        req.setDimType("bos_org");
        DimRoleReq del = new DimRoleReq();
        del.setRoleId("R1");
        del.setDimId(201L);
        req.setAddList(new ArrayList<>());
        req.setDelList(List.of(del));
        assertTrue(UserRoleService.userAssignDimRole(List.of(req), logReq()).isOk());
        assertEquals(List.of(), assignments());
        assertEquals(1, count("select count(*) from t_bd_log where fcontent like '%\"op\":\"assign\"%'"));
    }

    @Test
    void assigningAnExistingKeyUpdatesOneRowAndDropsDuplicates() {
        // Two rows share the same role, user and org key, so the assignment below targets a key
        // that already has a duplicate.
        insertAssignment("A1", "R1", 101, 201, "null", "null");
        insertAssignment("A2", "R1", 101, 201, "null", "null");
        // The end is one day (86400000 ms) after now.
        Date end = new Date(System.currentTimeMillis() + 86400000L);
        assertTrue(UserRoleService.roleAssignUserDim(List.of(roleReq("R1", List.of(row(101, 201, null, end)), null)), logReq()).isOk());
        assertEquals(List.of("R1/101/201"), assignments());
        // After the call only one row remains, and it is A1, updated in place with the new end
        // time and source 2 rather than replaced by a new id.
        assertEquals(1, count("select count(*) from t_perm_userrole where fid = 'A1' and fendtime is not null and fsource = '2'"));
    }

    @Test
    void revokingAnAbsentAssignmentIsSkippedButNothingValidFails() {
        // R2 has no assignment for user 101 on org 202, yet the revoke succeeds because an absent
        // assignment is skipped.
        assertTrue(UserRoleService.roleAssignUserDim(List.of(roleReq("R2", null, List.of(row(101, 202, null, null)))), logReq()).isOk());
        // Role NOPE and org 999 are both unknown, so no row is valid. The call fails, both
        // messages end up in one result, and no log row is written.
        PermResult bad = UserRoleService.roleAssignUserDim(List.of(roleReq("NOPE", List.of(row(101, 201, null, null)), null),
                roleReq("R1", List.of(row(101, 999, null, null)), null)), logReq());
        assertFalse(bad.isOk());
        assertTrue(bad.getMsg().contains("角色id为[NOPE]的角色不存在"));
        assertTrue(bad.getMsg().contains("隔离维度[999]，不存在"));
        assertEquals(0, count("select count(*) from t_bd_log"));
    }

    @Test
    void revokingAnAssignmentOnAnotherDimensionTypeDeletesIt() {
        // Registers an enabled control type for bos_usergroup before seeding and revoking an
        // assignment on that type. That row uses dimension 401 without sub-dimensions.
        DB.execute(DBRoute.basedata, "insert into t_perm_ctrltype (fid, fnumber, fname, fdimtype, fenable) values (2, 'DIM_GRP', 'Group', 'bos_usergroup', '1')");
        DB.execute(DBRoute.basedata, "insert into t_perm_userrole (fid, froleid, fuserid, forgid, fdimtype, fisincludesuborg)"
                + " values ('A1', 'R1', 101, 401, 'bos_usergroup', '0')");
        RoleAssignUserDimReq req = roleReq("R1", null, List.of(row(101, 401, null, null)));
        req.setDimType("bos_usergroup");
        assertTrue(UserRoleService.roleAssignUserDim(List.of(req), logReq()).isOk());
        assertEquals(List.of(), assignments());
    }

    /**
     * The number field joins user and role numbers, e.g. u101/ROLE1. Every row uses dimension type
     * bos_org with sub-orgs included.
     */
    private static UserComRoleImportBean bean(int line, String roleNum, String orgNum, String userNum) {
        UserComRoleImportBean bean = new UserComRoleImportBean();
        bean.setLineNum(line);
        bean.setNumber(userNum + "/" + roleNum);
        bean.setRoleNum(roleNum);
        bean.setDimTypeBig("DIM_ORG");
        bean.setDimType("bos_org");
        bean.setDimNum(orgNum);
        bean.setUserNumber(userNum);
        bean.setIncludeSub(true);
        return bean;
    }

    /**
     * Runs the pre-save check as a NEW import. A request with no import type throws, as the scope
     * test shows.
     */
    private static PermCheckResp check(UserComRoleImportBean... beans) {
        PermBeforeSaveCheckReq<UserComRoleImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setNeedCheckBeanList(Arrays.asList(beans));
        req.setEnumsImportType(EnumsImportType.NEW);
        return new UserRoleService().beforeSaveCheck(req);
    }

    @Test
    void importPreCheckPassesGoodRowsAndNamesUnknownUsers() {
        // Results are keyed by line number. Row 1 passes, but the unknown job number fails row 2,
        // so the response as a whole does not pass.
        PermCheckResp resp = check(bean(1, "ROLE1", "ORG1", "u101"), bean(2, "ROLE1", "ORG1", "nobody"));
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet());
        assertEquals(List.of("工号“nobody”不存在。"), resp.getFailedErrorMap().get(2));
    }

    @Test
    void importPreCheckRefusesDuplicatesScopeAndOtherImportTypes() {
        insertAssignment("A1", "R1", 101, 201, "null", "null");
        // Stored assignment A1 has the same role, user and org that numbers ROLE1, ORG1 and u101
        // resolve to, so the row is reported as already existing.
        assertEquals(List.of("数据已存在。"), check(bean(1, "ROLE1", "ORG1", "u101")).getFailedErrorMap().get(1));
        // an administrator who is no super user governs only the org, user and role of his group
        RequestContext.get().setUserId("102");
        DB.execute(DBRoute.basedata, "insert into t_perm_useradmingroup (fid, fuserid, fusergroupid) values (1, 102, 501)");
        DB.execute(DBRoute.basedata, "insert into t_perm_admingroup (fid, fnumber) values (501, 'AG1')");
        DB.execute(DBRoute.basedata, "insert into t_perm_admingroupdim (fentryid, fid, fdimtype, fdimid) values (1, 501, 'bos_org', 202)");
        DB.execute(DBRoute.basedata, "insert into t_perm_admingroupuser (fentryid, fid, fuserid) values (1, 501, 101)");
        DB.execute(DBRoute.basedata, "insert into t_perm_admingrouprole (fentryid, fid, froleid) values (1, 501, 'R2')");
        // ROLE2, ORG2 and u101 all lie inside group 501, so the row passes. ROLE1, ORG1 and u102
        // all lie outside it, giving one message each in the order role, org, user.
        assertTrue(check(bean(1, "ROLE2", "ORG2", "u101")).isPass());
        assertEquals(List.of("通用角色编码“ROLE1”不在当前管理员管辖范围内。", "权限控制对象编码“ORG1”不在当前管理员管辖范围内。",
                        "工号“u102”不在当前管理员行政组织范围内或例外人员范围内。"),
                check(bean(1, "ROLE1", "ORG1", "u102")).getFailedErrorMap().get(1));
        // The request carries no import type, and the service throws instead of returning a failed
        // response.
        PermBeforeSaveCheckReq<UserComRoleImportBean> other = new PermBeforeSaveCheckReq<>();
        other.setNeedCheckBeanList(List.of(bean(1, "ROLE1", "ORG1", "u101")));
        assertThrows(KDBizException.class, () -> new UserRoleService().beforeSaveCheck(other));
    }

    @Test
    void importPreCheckRefusesAValidityWindowEndingBeforeItStarts() {
        UserComRoleImportBean bean = bean(1, "ROLE1", "ORG1", "u101");
        // The start is two days ahead and the end one day ahead, so the window ends before it
        // begins.
        bean.setStartTime(new Date(System.currentTimeMillis() + 2 * 86400000L));
        bean.setEndTime(new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(List.of("开始时间不能晚于结束时间。"), check(bean).getFailedErrorMap().get(1));
    }

    @Test
    void saveAndDeleteRunTheHostOperation() {
        // Builds a perm_userrole_multype entity for role R2, user 102 and org 202. Save inserts
        // the assignment, and delete later removes it.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("perm_userrole_multype");
        row.set("role", "R2");
        row.set("user", 102L);
        row.set("itemclass", 202L);
        row.set("itemclasstypefield", "bos_org");
        PermOperationReq save = new PermOperationReq();
        save.setOperationKey("save");
        save.setCurFormNum("perm_userrole_multype");
        save.setDataEntities(new DynamicObject[]{row});
        UserRoleService service = new UserRoleService();
        assertTrue(service.save(save).isOk());
        assertEquals(List.of("R2/102/202"), assignments());
        PermOperationReq del = new PermOperationReq();
        del.setOperationKey("delete");
        del.setCurFormNum("perm_userrole_multype");
        // Delete is keyed by the id the entity holds after save, so save must run first on this
        // same object.
        del.setMainIdSet(Collections.singleton(row.getString("id")));
        assertTrue(service.del(del).isOk());
        assertEquals(List.of(), assignments());
    }

    @Test
    void afterSaveLogsTheSavedRowsAsAdded() {
        // The hook reads saved row A1 back by id and writes one log entry. A plain
        // PermOperationReq is not the after-save request type, and passing one throws.
        insertAssignment("A1", "R1", 101, 201, "null", "null");
        UserComRoleAfterSaveReq req = new UserComRoleAfterSaveReq();
        req.setMainIdSet(Collections.singleton("A1"));
        req.setPermLogReq(logReq());
        assertTrue(new UserRoleService().afterMainEntitySave(req).isOk());
        assertEquals(0, count("select count(*) from t_perm_userformshow"));
        assertEquals(1, count("select count(*) from t_bd_log"));
        assertThrows(KDBizException.class, () -> new UserRoleService().afterMainEntitySave(new PermOperationReq()));
    }

    @Test
    void afterDeleteLogsTheRowsAndRefreshesTheirUsers() {
        // The deleted rows come from this map rather than the table, so A1 never has to exist in
        // t_perm_userrole.
        UserRoleDim dim = new UserRoleDim();
        dim.setId("A1");
        dim.setUserId(101L);
        dim.setRoleId("R1");
        dim.setDimType("bos_org");
        dim.setDimId(201L);
        dim.setIncludeSub(false);
        UserComRoleAfterDelReq req = new UserComRoleAfterDelReq();
        Map<String, UserRoleDim> map = new HashMap<>();
        map.put("A1", dim);
        req.setDelUserRoleDimMap(map);
        req.setPermLogReq(logReq());
        assertTrue(new UserRoleService().afterDel(req).isOk());
        assertEquals(0, count("select count(*) from t_perm_userformshow"));
        assertEquals(1, count("select count(*) from t_bd_log"));
    }

    @Test
    void queriesAssignmentsByNumbersWithEitherKey() {
        insertAssignment("A1", "R1", 101, 201, "null", "null");
        insertAssignment("A2", "R2", 102, 202, "null", "null");
        // Filters by user number u101, role number ROLE1 and org number ORG1 under dimension type
        // bos_org. Return type 1 keys the map as user|role|dimType|dimId, and type 2 keys it by
        // assignment id.
        GetUserRoleDimReq req = new GetUserRoleDimReq(1, null, null, Set.of("u101"), null, Set.of("ROLE1"), null, null,
                Map.of("bos_org", Set.of("ORG1")));
        assertEquals(Set.of("101|R1|bos_org|201"), UserRoleService.getUserRoleDimMap(req).keySet());
        req.setReturnType(2);
        assertEquals(Set.of("A1"), UserRoleService.getUserRoleDimMap(req).keySet());
        // Called with null, it yields only bos_org for this data.
        assertEquals(Set.of("bos_org"), UserRoleService.getDimTypeSet(null));
    }

    @Test
    void usersOfRolesAreThoseWithinTheirValidityWindow() {
        // A1 ended yesterday, A2 runs from yesterday to tomorrow, and A3 starts tomorrow, so only
        // user 102 is inside a window.
        insertAssignment("A1", "R1", 101, 201, "null", "dateadd('DAY', -1, now())");
        insertAssignment("A2", "R1", 102, 201, "dateadd('DAY', -1, now())", "dateadd('DAY', 1, now())");
        insertAssignment("A3", "R2", 101, 202, "dateadd('DAY', 1, now())", "null");
        assertEquals(Set.of(102L), UserRoleService.getUserIds(Set.of("R1", "R2")));
        // Without the enablevalidatetime parameter the windows are ignored, so every row counts
        // and users 101 and 102 are both returned.
        DB.execute(DBRoute.basedata, "delete from t_bas_sysparameter where fkey = 'enablevalidatetime'");
        assertEquals(Set.of(101L, 102L), UserRoleService.getUserIds(Set.of("R1", "R2")));
    }

    @Test
    void logWriterWritesOneRecordAndNothingForAnInvalidRequest() {
        // A single assignment A1 for user 101, role R1 and org 201, with no start or end.
        PermUserRole one = new PermUserRole("A1", 201L, 101L, "R1", "1", "bos_org", null, null);
        // This call has logging on and writes one record containing op assign. The second call
        // passes an empty log request and false, and it leaves the count at one.
        UserRoleService.roleAssignUserDim2PermLogCommon(List.of(one), null, null, logReq(), true);
        assertTrue(logContent().contains("\"op\":\"assign\""));
        UserRoleService.roleAssignUserDim2PermLogCommon(List.of(one), null, null, new PermLogReq(), false);
        assertEquals(1, count("select count(*) from t_bd_log"));
    }
}
