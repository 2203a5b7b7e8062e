/*
 * Tests function permission checks and derived queries against the data from PermData.load. The
 * check helper fixes org view "15" and dimension DIM_ORG and returns 1 for allowed and 0 for
 * refused. The tests cover how direct grants, include-sub grants, forbids, business roles, group
 * roles, the super user and single business role mode combine. Org lists, holder lists, usable
 * entity trees and admin access are checked as well.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;

class FunctionPermissionTest {

    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";

    @BeforeEach
    void data() {
        PermData.load();
    }

    /**
     * The six-argument overload used further down leaves out the org view and passes no dimension
     * type.
     */
    private static int check(long userId, long orgId, String item) {
        return FunctionPermission.check(userId, "15", "DIM_ORG", orgId, "APP1", "bd_material", item);
    }

    @Nested
    class Check {

        @Test
        void aForbiddenOrgIsRefusedEvenUnderAnIncludeSubGrant() {
            // Org 101 is reached through the include-sub grant on org 100. Org 102 lies under the
            // same grant but is forbidden, and the forbid wins.
            assertEquals(1, check(7, 101, VIEW));
            assertEquals(0, check(7, 102, VIEW));
        }

        @Test
        void anExactGrantDoesNotReachOtherOrgs() {
            // The MODIFY grant is exact on org 200, so org 100 is refused.
            assertEquals(1, check(7, 200, MODIFY));
            assertEquals(0, check(7, 100, MODIFY));
            assertEquals(1, check(8, 200, VIEW));
            assertEquals(0, check(8, 100, VIEW));
        }

        @Test
        void aBusinessRoleGrantsOnItsOrgsAndTheirSubordinatesOnly() {
            // Business role 300 covers org 102 but not org 100. Disabling the role withdraws the
            // grant.
            assertEquals(1, check(8, 102, MODIFY));
            assertEquals(0, check(8, 100, MODIFY));
            DB.execute(DBRoute.permission, "update t_perm_bizrole set fenable = '0'");
            assertEquals(0, check(8, 102, MODIFY));
        }

        @Test
        void aBusinessRoleForbidBeatsADirectGrant() {
            // User 7 is given role 300, whose forbid list holds VIEW on bd_material.
            DB.execute(DBRoute.permission, "insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (2, 7, 300)");
            DB.execute(DBRoute.permission, "insert into t_perm_bizroledisperm (fid, fbizappid, fentitytypeid, fpermitemid)"
                    + " values (300, 'APP1', 'bd_material', '47150e89000000ac')");
            // The role's forbid overrides user 7's direct grant at org 101.
            assertEquals(0, check(7, 101, VIEW));
        }

        @Test
        void aRoleOfTheUsersGroupGrantsOnTheGroupsObject() {
            // Group 60 gets role R1 on org 101, and user 9 joins the group.
            DB.execute(DBRoute.permission, "insert into t_perm_usrgrprole (fid, froleid, fusrgrpid, fdimid, fdimtype) values (1, 'R1', 60, 101, 'bos_org')");
            DB.execute(DBRoute.permission, "insert into t_sec_usergroupstaff (fid, fusergroupid, fuserid) values (1, 60, 9)");
            assertEquals(1, check(9, 101, VIEW));
            // The group role reaches org 101 only, not its subordinate org 102.
            assertEquals(0, check(9, 102, VIEW));
        }

        @Test
        void aSuperUserHoldsEverythingAndAnUnknownUserNothing() {
            // User 1 passes everywhere. User 9 has no grant of any kind and is refused.
            assertEquals(1, check(1, 102, MODIFY));
            assertEquals(0, check(9, 100, VIEW));
        }

        @Test
        void withoutAnOrgAnyPermittedOrgThatIsNotForbiddenCounts() {
            // With no org given, one permitted org that is not forbidden is enough.
            assertEquals(1, FunctionPermission.check(7, null, 0L, "APP1", "bd_material", VIEW));
            // Moving the forbid to org 100 with subordinates covers all of user 7's permitted
            // orgs, so the check fails.
            DB.execute(DBRoute.permission, "update t_perm_disfunperm set forgid = 100, fisincludesuborg = '1'");
            assertEquals(0, FunctionPermission.check(7, null, 0L, "APP1", "bd_material", VIEW));
        }

        @Test
        void withoutADimensionOnlyGrantsAndForbidsOfTheItemCount() {
            // Switching the entity's dimension to DIM_NULL in its design data makes checks ignore
            // orgs.
            DB.execute(DBRoute.meta, "update t_meta_entitydesign set fdata = replace(fdata, 'DIM_ORG', 'DIM_NULL')");
            assertEquals(1, FunctionPermission.check(8, null, 0L, "APP1", "bd_material", VIEW));
            // User 7's forbid on the item still counts without a dimension, so the answer is 0.
            assertEquals(0, FunctionPermission.check(7, null, 0L, "APP1", "bd_material", VIEW));
        }

        @Test
        void inSingleBusinessRoleModeTheSelectedRoleAndItsOrgsDecide() {
            // In single business role mode, only the role selected in the cache counts. With none
            // selected, user 8 is refused even at org 102.
            DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enablesinglebizrole', 'true')");
            assertEquals(0, check(8, 102, MODIFY));
            CacheMrg.putCache(CacheMrg.getType4SelBizRole(), "8", "300");
            assertEquals(1, check(8, 102, MODIFY));
            // The selected role does not cover org 200, so MODIFY there is refused.
            assertEquals(0, check(8, 200, MODIFY));
        }
    }

    @Test
    void theOrgsWhereAUserHoldsAnItemLeaveOutTheForbiddenOnes() {
        // Org 102 is forbidden for user 7 and left out. The super user gets all four orgs.
        assertEquals(Set.of(100L, 101L), Set.copyOf(FunctionPermission.getAllPermissionOrgs(7, "APP1", "bd_material", VIEW)));
        assertEquals(Set.of(100L, 101L, 102L, 200L), Set.copyOf(FunctionPermission.getAllPermissionOrgs(1, "APP1", "bd_material", VIEW)));
    }

    @Test
    void aUsersOrgScopeSplitsIncludeSubFromExactOrgs() {
        // Include-sub orgs and exact orgs come back under separate keys of one map.
        Map<String, Set> scope = FunctionPermission.getUserOrgIdSetMap(7);
        assertEquals(Set.of(100L), scope.get("includeSubOrgIdSetKey"));
        assertEquals(Set.of(200L), scope.get("excludeSubOrgIdSetKey"));
    }

    @Test
    void anAdministratorMayOpenTheEntitiesOfHisAdminTypeOrInTheNewModelOfHisAdminGroups() {
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:/perm/admin.sql'");
        assertTrue(FunctionPermission.getUsableEntitiesInfo(12L).contains("\"id\":\"bos_x\""));
        // Turning off the old admin model and clearing all caches makes the next lookup read the
        // new parameter.
        DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enableoldadmin', 'false')");
        CacheMrg.clearAllCache();
        assertTrue(FunctionPermission.getUsableEntitiesInfo(11L).contains("\"id\":\"bos_x\""));
    }

    @Test
    void theEntitiesAUserMayOpenComeAsACloudAppEntityTree() {
        // The result is a JSON tree from cloud to app to entity. A user without permissions gets
        // an empty array.
        String tree = FunctionPermission.getUsableEntitiesInfo(8L);
        assertTrue(tree.contains("\"id\":\"CLD1\"") && tree.contains("\"id\":\"APP1\"") && tree.contains("\"id\":\"bd_material\""), tree);
        assertEquals("[]", FunctionPermission.getUsableEntitiesInfo(9L));
    }

    @Test
    void theHoldersOfAnAppsPermissionsAreFoundThroughEverySource() {
        GetUidByPermItemReq req = new GetUidByPermItemReq();
        req.setAppIdSet(Set.of("APP1"));
        // Users 1, 7 and 8 hold APP1 permissions through their different sources.
        assertEquals(Set.of(1L, 7L, 8L), FunctionPermission.getUidByPermItem(req));
        // The TreeSet sorts the subordinate orgs of 100, so the order can be compared.
        assertEquals(List.of(101L, 102L), List.copyOf(new TreeSet<>(FunctionPermission.getSubOrgIdSet(100))));
    }

    @Test
    void theUsersOfAnAppLeaveOutThoseWithADirectForbid() {
        // User 7 holds a direct forbid and is left out of the app's users.
        assertEquals(Set.of(1L, 8L), FunctionPermission.getAppUser("APP1"));
    }
}
