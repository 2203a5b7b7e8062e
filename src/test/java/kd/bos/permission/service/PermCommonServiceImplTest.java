/*
 * Checks how the common permission service merges one user's permission items, keyed "app|entity",
 * from direct grants, common roles and business roles. Before each test, every permission table
 * involved is emptied and refilled with one fixed set of rows for user 11. Both tests read that
 * same data: one gets the service by name from the service registry, the other calls a new
 * implementation object directly.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.common.service.PermCommonService;
import kd.bos.service.ServiceFactory;

class PermCommonServiceImplTest {

    @BeforeEach
    void grants() {
        // Every listed table is emptied first so each test sees only the rows inserted below; a
        // leftover row would add items to the expected maps.
        for (String table : new String[]{"t_perm_userpermdetail", "t_perm_role", "t_perm_rolepermdetial", "t_perm_userrole",
                "t_perm_disfunperm", "t_perm_bizrole", "t_perm_userbizrole", "t_perm_bizroleperm", "t_perm_bizroledisperm",
                "t_perm_bizrolecomrole"}) {
            DB.execute(DBRoute.permission, "delete from " + table);
        }
        DB.execute(DBRoute.permission, "insert into t_perm_userpermdetail (fuserid, fbizappid, fentitytypeid, fpermitemid) values (11, 'app1', 'ent_a', 'view')");
        DB.execute(DBRoute.permission, "insert into t_perm_role (fid, fenable) values ('r1', '1'), ('r2', '0'), ('r3', '1')");
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (froleid, fbizappid, fentitytypeid, fpermitemid) values "
                + "('r1', 'app1', 'ent_a', 'edit'), ('r1', 'app1', 'ent_b', 'delete'), ('r2', 'app2', 'ent_c', 'view'), ('r3', 'app2', 'ent_d', 'audit')");
        // ur3 ended a day before now, so role r3 can reach user 11 only through business role
        // 500's link to it, inserted last.
        DB.execute(DBRoute.permission, "insert into t_perm_userrole (fid, froleid, fuserid, fendtime) values "
                + "('ur1', 'r1', 11, null), ('ur2', 'r2', 11, null), ('ur3', 'r3', 11, dateadd('DAY', -1, now()))");
        DB.execute(DBRoute.permission, "insert into t_perm_disfunperm (fuserid, fbizappid, fentitytypeid, fpermitemid) values (11, 'app1', 'ent_b', 'delete')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrole (fid, fenable) values (500, '1')");
        DB.execute(DBRoute.permission, "insert into t_perm_userbizrole (fuserid, fbizroleid) values (11, 500)");
        DB.execute(DBRoute.permission, "insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values "
                + "(501, 500, 'app2', 'ent_c', 'new'), (502, 500, 'app2', 'ent_c', 'print')");
        // This forbid inside business role 500 cancels the role's own print grant on app2/ent_c.
        DB.execute(DBRoute.permission, "insert into t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid) values (500, 'app2', 'ent_c', 'print')");
        DB.execute(DBRoute.permission, "insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (503, 500, 'r3')");
    }

    @Test
    void aUsersPermissionItemsPerAppAndEntityComeFromEveryGrantLessTheForbidden() {
        PermCommonService service = (PermCommonService) ServiceFactory.getService("PermCommonService");
        // Traced: view is the direct grant; edit comes from enabled r1; r1's delete on ent_b is
        // forbidden, so ent_b drops out; disabled r2 adds nothing; new is role 500's grant less
        // its forbidden print; audit comes from r3 through role 500.
        assertEquals(Map.of("app1|ent_a", Set.of("view", "edit"), "app2|ent_c", Set.of("new"), "app2|ent_d", Set.of("audit")),
                service.getUserAppEntPermItemStrSet(11L, false));
    }

    @Test
    void withASingleBusinessRoleOnlyTheBusinessRolesGrantsCount() {
        // With the flag true only business role 500 counts, so the direct view and r1's edit leave
        // the map while new and audit stay.
        assertEquals(Map.of("app2|ent_c", Set.of("new"), "app2|ent_d", Set.of("audit")),
                new PermCommonServiceImpl().getUserAppEntPermItemStrSet(11L, true));
    }
}
