/*
 * Tests the service that links user groups to business roles, reusing UserRoleServiceTest.load so
 * every test starts from the same seeded tables. Links are inserted straight into
 * t_perm_usrgrpbizrole. The tests then call lookups, import pre-checks and the after-save and
 * after-delete hooks, and check the results against t_perm_userformshow and t_bd_log.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.imp.UsrGrpBusiRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UsrGrpBusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrpbusirole.GetUsrGrpBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;

class UsrGrpBusiRoleServiceTest {

    @BeforeEach
    void data() throws IOException {
        UserRoleServiceTest.load();
    }

    /**
     * Inserts a link by raw ids. The tests use link 601 between group 401 and business role 301,
     * which the lookups find under numbers G1 and BR1.
     */
    private static void link(long id, long groupId, long bizRoleId) {
        DB.execute(DBRoute.basedata, "insert into t_perm_usrgrpbizrole (fid, fusrgrpid, fbizroleid) values (?, ?, ?)",
                new Object[]{id, groupId, bizRoleId});
    }

    private static int count(String sql) {
        // Returns the first column of the first row, or -1 when the query yields no row.
        return DB.query(DBRoute.basedata, sql, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void queriesLinksByNumbersWithEitherKey() {
        link(601, 401, 301);
        // Looks up by group number G1 and business-role number BR1. Return type 1 keys the map as
        // groupId|bizRoleId, e.g. 401|301, and type 2 keys it by link id.
        GetUsrGrpBusiRoleReq req = new GetUsrGrpBusiRoleReq(1, null, null, Set.of("G1"), null, Set.of("BR1"));
        assertEquals(Set.of("401|301"), UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(req).keySet());
        req.setReturnType(2);
        assertEquals(Set.of("601"), UsrGrpBusiRoleService.getUsrGrpBusiRoleMap(req).keySet());
    }

    private static UsrGrpBusiRoleImportBean bean(int line, String roleNum, String groupNum) {
        UsrGrpBusiRoleImportBean bean = new UsrGrpBusiRoleImportBean();
        bean.setLineNum(line);
        bean.setBusiRoleNum(roleNum);
        bean.setUsrGrpNumber(groupNum);
        return bean;
    }

    /**
     * The import type is passed through as given, so a null type can be tested.
     */
    private static PermCheckResp check(EnumsImportType type, UsrGrpBusiRoleImportBean... beans) {
        PermBeforeSaveCheckReq<UsrGrpBusiRoleImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setNeedCheckBeanList(Arrays.asList(beans));
        req.setEnumsImportType(type);
        return new UsrGrpBusiRoleService().beforeSaveCheck(req);
    }

    @Test
    void importPreCheckPassesNewLinksAndRefusesUnknownOrExisting() {
        PermCheckResp resp = check(EnumsImportType.NEW, bean(1, "BR1", "G1"), bean(2, "BR1", "G9"), bean(3, "BR9", "G1"));
        assertFalse(resp.isPass());
        assertEquals(Set.of(1), resp.getPassedMap().keySet());
        assertEquals(List.of("用户组编码“G9”不存在。"), resp.getFailedErrorMap().get(2));
        assertEquals(List.of("业务角色编码“BR9”不存在。"), resp.getFailedErrorMap().get(3));
        // Once link 601 exists, importing the same pair fails as already existing. A null import
        // type throws.
        link(601, 401, 301);
        assertEquals(List.of("数据已存在。"), check(EnumsImportType.NEW, bean(1, "BR1", "G1")).getFailedErrorMap().get(1));
        assertThrows(KDBizException.class, () -> check(null, bean(1, "BR1", "G1")));
    }

    @Test
    void afterSaveRefreshesTheGroupMembersAndLogs() {
        link(601, 401, 301);
        UsrGrpBusiRoleAfterSaveReq req = new UsrGrpBusiRoleAfterSaveReq();
        // The hook reads link 601 by id. An id with no row behind it, such as x, makes it throw.
        req.setMainIdSet(Collections.singleton("601"));
        req.setPermLogReq(UserRoleServiceTest.logReq());
        assertTrue(new UsrGrpBusiRoleService().afterMainEntitySave(req).isOk());
        // After the hook, no form-display row remains for user 101, and one log entry with op
        // assign is written.
        assertEquals(0, count("select count(*) from t_perm_userformshow where fuserid = 101"));
        assertEquals(1, count("select count(*) from t_bd_log where fcontent like '%\"op\":\"assign\"%'"));
        UsrGrpBusiRoleAfterSaveReq bad = new UsrGrpBusiRoleAfterSaveReq();
        bad.setMainIdSet(Collections.singleton("x"));
        assertThrows(KDBizException.class, () -> new UsrGrpBusiRoleService().afterMainEntitySave(bad));
    }

    @Test
    void afterDeleteRefreshesTheGroupMembersAndLogs() {
        // The deleted link travels in the request, so no link row needs to exist in the table.
        UsrGrpBusiRole one = new UsrGrpBusiRole();
        one.setId("601");
        one.setUserGroupId(401L);
        one.setBusiRoleId("301");
        UsrGrpBusiRoleAfterDelReq req = new UsrGrpBusiRoleAfterDelReq();
        req.setDelUsrGrpBusiRoleMap(Map.of("601", one));
        req.setPermLogReq(UserRoleServiceTest.logReq());
        assertTrue(new UsrGrpBusiRoleService().afterDel(req).isOk());
        assertEquals(0, count("select count(*) from t_perm_userformshow where fuserid = 101"));
        assertEquals(1, count("select count(*) from t_bd_log"));
    }
}
