/*
 * Tests the user group service over the script data loaded by UserGroupData before each test:
 * groups 3001 to 3004 in category 2001, with inheritance 3001 > 3002 > 3003, and users 101 to 104.
 * The nested classes cover membership changes in increment, cancel and replace mode, inheritance
 * links with cycle refusal, read helpers, rule-driven user sync, deletion, and the tree, tab, grid
 * and hyperlink code behind the forms. The tests read results back with direct SQL counts, so they
 * depend on the exact rows the service writes.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.UserGroupData.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.FormDataModel;
import kd.bos.host.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.usrgrp.GetUsrGrpReq;
import kd.bos.servicehelper.QueryServiceHelper;

class UserGroupServiceTest {

    @BeforeEach
    void data() {
        UserGroupData.load();
    }

    /**
     * Returns a mutable map from one key to a set of values; no values gives an empty set, which
     * cancel mode reads as all.
     */
    private static Map<Long, Set<Long>> map(long key, Long... values) {
        Map<Long, Set<Long>> map = new HashMap<>();
        map.put(key, new HashSet<>(Arrays.asList(values)));
        return map;
    }

    /**
     * Wraps one user-to-groups map with mode, member source type and a fixed reason.
     */
    private static UserAssignUserGroupReq byUser(Map<Long, Set<Long>> map, AssignModEnum mode, GrpUsrFromTypeEnum type) {
        UserAssignUserGroupReq req = new UserAssignUserGroupReq();
        req.setUserIdAndGroupIdsMap(map);
        req.setMode(mode);
        req.setGrpUsrFromTypeEnum(type);
        req.setReason("test");
        return req;
    }

    /**
     * Reads a user's group ids straight from the membership table, independent of the service's
     * status filters.
     */
    private static Set<Long> groupsOf(long userId) {
        return DB.query(DBRoute.basedata, "select fusergroupid from t_sec_usergroupstaff where fuserid = ?", new Object[]{userId}, rs -> {
            Set<Long> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    /**
     * The sign flag is passed on to the log request; the form id and operation are fixed.
     */
    private static PermLogReq logReq(boolean sign) {
        PermLogReq req = new PermLogReq();
        req.setSignPermLog(sign);
        req.setFormIdentity("bos_usergroupstaff");
        req.setOp("assign");
        return req;
    }

    @Nested
    class Membership {

        @Test
        void assigningGroupsToAUserAddsTheMissingOnesAndWritesOnePermLog() {
            // The log switch is on only for this test, since the reload empties the parameter
            // table.
            DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enablepermlog', 'true')");
            PermResult result = UserGroupService.userAssignUserGroupWithPermLog(
                    List.of(byUser(map(101L, 3001L, 3002L), AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD)), logReq(true));
            assertEquals(0, result.getCode());
            assertEquals(Set.of(3001L, 3002L), groupsOf(101L));
            // One log row is written for the whole call, and its content carries the cloud id
            // cloud_sys.
            assertEquals(1, count("select count(*) from t_bd_log where fcontent like '%\"cloud_id\":\"cloud_sys\"%'"));
        }

        @Test
        void withoutTheLogSwitchNoLogIsWrittenAndAnEmptyRequestFails() {
            // Only the membership changes here, because without the parameter row the log switch
            // stays off.
            UserGroupService.userAssignUserGroupWithPermLog(
                    List.of(byUser(map(101L, 3002L), AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD)), logReq(true));
            assertEquals(Set.of(3001L, 3002L), groupsOf(101L));
            assertEquals(0, count("select count(*) from t_bd_log"));
            // An empty request list is answered with code -1.
            assertEquals(-1, UserGroupService.userAssignUserGroupWithPermLog(Collections.emptyList(), logReq(true)).getCode());
        }

        @Test
        void cancelRemovesTheNamedGroupsOrAllAndReplaceKeepsOnlyTheGiven() {
            // User 103 belonged only to 3004, so cancelling it leaves no groups.
            UserGroupService.userAssignUserGroup(byUser(map(103L, 3004L), AssignModEnum.ASSIGNMODE_CANCEL, GrpUsrFromTypeEnum.HAND_ADD));
            assertEquals(Set.of(), groupsOf(103L));
            UserGroupService.userAssignUserGroup(byUser(map(101L, 3002L, 3003L), AssignModEnum.ASSIGNMODE_REPLACE, GrpUsrFromTypeEnum.HAND_ADD));
            assertEquals(Set.of(3002L, 3003L), groupsOf(101L));
            // An empty group set in cancel mode removes every group of the user; the result's
            // "del" set lists both removed groups.
            PermResult result = UserGroupService.userAssignUserGroup(byUser(map(101L), AssignModEnum.ASSIGNMODE_CANCEL, GrpUsrFromTypeEnum.HAND_ADD));
            assertEquals(Set.of(), groupsOf(101L));
            assertEquals(2, ((Set<?>) ((Map<?, ?>) result.getData()).get("del")).size());
        }

        @Test
        void skippedUsersLeaveTipsAndBadRequestsFailBeforeTheDatabase() {
            // User 101 is already in 3001, so nothing is written and code 0 comes back with a tip
            // instead.
            PermResult all = UserGroupService.userAssignUserGroup(
                    byUser(map(101L, 3001L), AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD));
            assertEquals(0, all.getCode());
            assertEquals("用户(101)分配的用户组都已分配。", all.getMsg());
            // An empty set outside cancel mode is skipped with a tip.
            PermResult empty = UserGroupService.userAssignUserGroup(byUser(map(101L), AssignModEnum.ASSIGNMODE_REPLACE, GrpUsrFromTypeEnum.HAND_ADD));
            assertEquals("用户(101)分配的用户组为空或非取消分配模式。", empty.getMsg());
            assertEquals("参数mode为空。", UserGroupService.userAssignUserGroup(byUser(map(101L, 3002L), null, GrpUsrFromTypeEnum.HAND_ADD)).getMsg());
            assertEquals("用户组中用户来源类型不合法。",
                    UserGroupService.userAssignUserGroup(byUser(map(101L, 3002L), AssignModEnum.ASSIGNMODE_INCREMENT, null)).getMsg());
            // None of the four calls above changed user 101's groups.
            assertEquals(Set.of(3001L), groupsOf(101L));
        }

        @Test
        void assigningUsersToAGroupAddsCancelsAndReplacesItsMembers() {
            // Adds 101 and 103 to 3004, which already holds 103 and 104, so 103 is not duplicated
            // and the count is 3.
            UserGroupService.userGroupsAssignUserWithPermLog(List.of(new UserGroupAssignUserReq(map(3004L, 101L, 103L),
                    AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD, "r")), logReq(false));
            assertEquals(3, count("select count(*) from t_sec_usergroupstaff where fusergroupid = 3004"));
            // Cancelling 104 from 3004 leaves 101's new membership in place and user 104 in no
            // group.
            UserGroupService.userGroupsAssignUser(new UserGroupAssignUserReq(map(3004L, 104L), AssignModEnum.ASSIGNMODE_CANCEL,
                    GrpUsrFromTypeEnum.HAND_ADD, "r"));
            assertEquals(Set.of(3001L, 3004L), groupsOf(101L));
            assertEquals(Set.of(), groupsOf(104L));
            // Replace drops every other member of 3004 and keeps only 102.
            UserGroupService.userGroupsAssignUser(new UserGroupAssignUserReq(map(3004L, 102L), AssignModEnum.ASSIGNMODE_REPLACE,
                    GrpUsrFromTypeEnum.HAND_ADD, "r"));
            assertEquals(1, count("select count(*) from t_sec_usergroupstaff where fusergroupid = 3004 and fuserid = 102"));
            assertEquals(1, count("select count(*) from t_sec_usergroupstaff where fusergroupid = 3004"));
            PermResult allThere = UserGroupService.userGroupsAssignUser(new UserGroupAssignUserReq(map(3004L, 102L),
                    AssignModEnum.ASSIGNMODE_INCREMENT, GrpUsrFromTypeEnum.HAND_ADD, "r"));
            assertEquals("用户组(3004)分配的用户都已分配。", allThere.getMsg());
        }
    }

    @Nested
    class Hierarchy {

        /**
         * Counts inheritance rows from one parent to one child.
         */
        private long links(long parent, long child) {
            return count("select count(*) from t_perm_usrgrp_inh where fparentid = ? and fchildrenid = ?", parent, child);
        }

        @Test
        void aParentIsLinkedOnceAndItsCreatorStamped() {
            // The new link records the current user 7 as its creator.
            assertTrue(UserGroupService.userGroupInherit(3004L, List.of(3003L), AssignModEnum.ASSIGNMODE_INCREMENT, null));
            assertEquals(1, count("select count(*) from t_perm_usrgrp_inh where fparentid = 3003 and fchildrenid = 3004 and fcreaterfield = 7"));
            StringBuilder info = new StringBuilder();
            // A second identical request adds nothing, returns false and leaves a note.
            assertFalse(UserGroupService.userGroupInherit(3004L, List.of(3003L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertEquals("all parentUserGroupIdsExistInDB have been inherited", info.toString());
        }

        @Test
        void aLinkThatClosesACycleIsRefusedAtAnyDepth() {
            StringBuilder info = new StringBuilder();
            // 3003 is a descendant of 3001, so 3001 may not take it as a parent.
            assertFalse(UserGroupService.userGroupInherit(3001L, List.of(3003L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertEquals("all parentUserGroupIdsExistInDB may cause circular Inheritance", info.toString());
            // The same cycle asked from the parent side is refused too, and no row is written.
            assertFalse(UserGroupService.userGroupBeInherited(3003L, List.of(3001L), AssignModEnum.ASSIGNMODE_INCREMENT, null));
            assertEquals(0, links(3003L, 3001L));
            info.setLength(0);
            // Parents are judged one by one: 3003 closes a cycle and is skipped, 3004 is linked,
            // and the call still returns true with a "some" note.
            assertTrue(UserGroupService.userGroupInherit(3002L, List.of(3003L, 3004L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertEquals("some parentUserGroupIdsExistInDB may cause circular Inheritance", info.toString());
            assertEquals(1, links(3004L, 3002L));
            assertEquals(0, links(3003L, 3002L));
        }

        @Test
        void aReplaceRefusedForEveryCandidateKeepsTheOldLinks() {
            StringBuilder info = new StringBuilder();
            // When every replacement parent is refused, the old parent link 3001 > 3002 stays.
            assertFalse(UserGroupService.userGroupInherit(3002L, List.of(3003L), AssignModEnum.ASSIGNMODE_REPLACE, info));
            assertEquals(1, links(3001L, 3002L));
            assertFalse(UserGroupService.userGroupBeInherited(3002L, List.of(3001L), AssignModEnum.ASSIGNMODE_REPLACE, info));
            assertEquals(1, links(3002L, 3003L));
            // Notes are appended with no separator.
            assertEquals("all parentUserGroupIdsExistInDB may cause circular Inheritance"
                    + "all childUserGroupIdsExistInDB may cause circular Inheritance", info.toString());
        }

        @Test
        void groupsOnACycleLeftByAResetAreWalkedOnce() {
            // Resetting 3001's parent to its own descendant 3003 is accepted and leaves the cycle
            // 3001 > 3002 > 3003 > 3001.
            assertTrue(UserGroupService.userGroupsResetParentGroup(List.of(3001L), 3003L));
            // User lookup still ends on that cycle and returns 3001's two users.
            assertEquals(Set.of(101L, 102L), UserGroupService.getAllUsersIdByUsrGrpId(3001L));
            assertTrue(UserGroupService.userGroupInherit(3001L, List.of(3004L), AssignModEnum.ASSIGNMODE_INCREMENT, null));
            TreeView tree = new TreeView();
            tree.setView(new FormView());
            UserGroupService.initTree(tree, "root", 2001L);
            TreeNode top = tree.getNodes().get(1);
            // Top node 3004 leads to 3001, 3002 and then 3003 four levels down.
            assertEquals("3003-4", top.getChildren().get(0).getChildren().get(0).getChildren().get(0).getId());
            // Below 3003 the tree shows 3001 again with no children, so the walk does not follow
            // the cycle a second time.
            assertEquals(List.of(), top.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren());
        }

        @Test
        void theCycleTestFindsEvenAndOddDepthsBothWays() {
            // A chain 1 > 2 > 3 > 4 > 5 held both as child-to-parents and as parent-to-children
            // maps.
            Map<Long, Set<Long>> parents = Map.of(2L, Set.of(1L), 3L, Set.of(2L), 4L, Set.of(3L), 5L, Set.of(4L));
            Map<Long, Set<Long>> children = Map.of(1L, Set.of(2L), 2L, Set.of(3L), 3L, Set.of(4L), 4L, Set.of(5L));
            // The checker takes the parent map at index 0 and the children map at index 1.
            Object[] links = {parents, children};
            // Depths 2 to 5 cover both even and odd path lengths from 1.
            for (long depth = 2; depth <= 5; depth++) {
                assertTrue(UserGroupService.existCircularInheritance(links, 1L, depth, true));
                assertTrue(UserGroupService.existCircularInheritance(links, depth, 1L, false));
            }
            // 3 and 1 in that order with the flag true is not reported.
            assertFalse(UserGroupService.existCircularInheritance(links, 3L, 1L, true));
        }

        @Test
        void beInheritedReplacesAndCancelsTheChildrenOfAParent() {
            // Replace on the parent side unlinks 3002 and links 3004 as 3001's only child.
            assertTrue(UserGroupService.userGroupBeInherited(3001L, List.of(3004L), AssignModEnum.ASSIGNMODE_REPLACE, null));
            assertEquals(0, links(3001L, 3002L));
            assertEquals(1, links(3001L, 3004L));
            // Cancel with a null list removes all of 3001's child links.
            assertTrue(UserGroupService.userGroupBeInherited(3001L, null, AssignModEnum.ASSIGNMODE_CANCEL, null));
            assertEquals(0, count("select count(*) from t_perm_usrgrp_inh where fparentid = 3001"));
        }

        @Test
        void badArgumentsAreRefusedWithANote() {
            StringBuilder info = new StringBuilder();
            // Each refusal appends its own note: id 0, a null parent list outside cancel mode,
            // unknown child 9999, and unknown children 9998.
            assertFalse(UserGroupService.userGroupInherit(0L, List.of(3001L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertFalse(UserGroupService.userGroupInherit(3004L, null, AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertFalse(UserGroupService.userGroupInherit(9999L, List.of(3001L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertFalse(UserGroupService.userGroupBeInherited(3001L, List.of(9998L), AssignModEnum.ASSIGNMODE_INCREMENT, info));
            assertEquals("childUserGroupId can't be null or 0L" + "parentGroupIds can't be null or empty when it isn't cancel mode"
                    + "childUserGroupId doesn't exist" + "all childUserGroupIds don't exist", info.toString());
        }

        @Test
        void resettingTheParentLeavesTheGivenParentOnly() {
            // 3003 loses its parent 3002 and keeps 3004 as its single parent.
            assertTrue(UserGroupService.userGroupsResetParentGroup(List.of(3003L), 3004L));
            assertEquals(1, count("select count(*) from t_perm_usrgrp_inh where fchildrenid = 3003"));
            assertEquals(1, links(3004L, 3003L));
            // A parent id of 0 is refused.
            assertFalse(UserGroupService.userGroupsResetParentGroup(List.of(3003L), 0L));
        }
    }

    @Nested
    class Reads {

        @Test
        void ancestorsDescendantsAndRelatedGroups() {
            // Each pair is {child, parent}; mode 0 walks up to ancestors and mode 1 walks down to
            // descendants.
            List<Long[]> pairs = List.of(new Long[]{3002L, 3001L}, new Long[]{3003L, 3002L});
            assertEquals(Set.of(3001L, 3002L), UserGroupService.getAllParentOrChildrenGroup2(pairs, 3003L, 0));
            assertEquals(Set.of(3002L, 3003L), UserGroupService.getAllParentOrChildrenGroup2(pairs, 3001L, 1));
            // Both lists come back, plus 3003 as child of 3002 with mode 0, or 3001 and 3002 as
            // ancestors of 3003 with mode 1.
            assertEquals(Set.of(3004L, 3002L, 3003L), UserGroupService.getAllRelativeGroup(List.of(3004L), List.of(3002L), 0));
            assertEquals(Set.of(3001L, 3002L, 3003L), UserGroupService.getAllRelativeGroup(List.of(3002L), List.of(3003L), 1));
        }

        @Test
        void usersOfGroupsWithAndWithoutTheirStatus() {
            // Group 3001 reaches users 101 and 102.
            assertEquals(Set.of(101L, 102L), UserGroupService.getAllUsersIdByUsrGrpId(3001L));
            // 3004 holds 103 and 104, but the default lookup returns 103 only; a null second
            // argument also returns 104.
            assertEquals(Set.of(103L), UserGroupService.getUsersIdByUsrGrpId(3004L));
            assertEquals(Set.of(103L, 104L), UserGroupService.getUsersIdByUsrGrpId(3004L, null));
            assertEquals(Map.of(3004L, Set.of(103L)), UserGroupService.getGrpIdUIdSetMap(Set.of(3004L)));
            assertEquals(Map.of(3004L, Set.of(103L, 104L)), UserGroupService.getGrpIdUIdSetMapNoneEnable(Set.of(3004L)));
            // User 104 gets no entry in the map.
            assertEquals(Map.of(101L, Set.of(3001L)), UserGroupService.getUIdGrpIdSetMap(Set.of(101L, 104L)));
            assertEquals(Set.of(101L, 102L, 103L, 104L), UserGroupService.getAllUsersIdByUsrGrpStdId(2001L));
        }

        @Test
        void groupsByCategoryAndRuleFlagAndMultipleInheritance() {
            GetUsrGrpReq req = new GetUsrGrpReq();
            // Only 3001 has the rule flag "1"; a null request returns all four groups.
            req.setSetedRuleFlagSet(Set.of("1"));
            assertEquals(Set.of(3001L), UserGroupService.getGrpIdSet(req));
            assertEquals(4, UserGroupService.getGrpIdSet(null).size());
            assertEquals("2001", UserGroupService.getAllUsrGrpStd().get(0).getValue());
            assertFalse(UserGroupService.isMultiInheritance("2001"));
            // Giving 3003 a second parent turns on multiple inheritance for category 2001; an
            // empty category id is also answered with true.
            UserGroupService.userGroupInherit(3003L, List.of(3004L), AssignModEnum.ASSIGNMODE_INCREMENT, null);
            assertTrue(UserGroupService.isMultiInheritance("2001"));
            assertTrue(UserGroupService.isMultiInheritance(""));
        }

        @Test
        void dimensionStringsOfGroupRoles() {
            // Strings are "dim type$dim id$last part": with the flag true the last part is role R1
            // of group 3001, with false it is a group id at org 100.
            assertEquals(Set.of("bos_org$100$R1"), UserGroupService.getDimUsrGrpStrSet(null, null, null, Set.of(3001L), true));
            assertEquals(Set.of("bos_org$100$3001", "bos_org$100$3002"),
                    UserGroupService.getDimUsrGrpStrSet(null, Set.of("bos_org"), Set.of(100L), null, false));
        }
    }

    @Nested
    class Sync {

        /**
         * Builds a sync parameter with source type UG_HAND_SYNC and logging off.
         */
        private UgSyncUserParam param(Long... groups) {
            return new UgSyncUserParam(new HashSet<>(Arrays.asList((Object[]) groups)), GrpUsrFromTypeEnum.UG_HAND_SYNC, logReq(false));
        }

        @Test
        void aGroupFollowsItsRuleAndKeepsItsHandAddedMembers() throws Exception {
            // Syncing 3001 by its rule stores two members with from type '3'.
            UserGroupService.syncUserByUserGroup(param(3001L));
            assertEquals(2, count("select count(*) from t_sec_usergroupstaff where fusergroupid = 3001 and ffrom_type = '3'"));
            DB.execute(DBRoute.basedata, "delete from t_sec_usergroupstaff where fuserid = 104 and fusergroupid = 3004");
            UserGroupService.syncUserByUserGroup(param(3001L));
            // After the second sync, 3001 holds 101 and 103, whatever their status.
            assertEquals(Set.of(101L, 103L), UserGroupService.getGrpIdUIdSetMapNoneEnable(Set.of(3001L)).get(3001L));
        }

        @Test
        void categoriesAndGroupsWithoutRulesAreRefused() {
            UgstdSyncUserParam std = new UgstdSyncUserParam();
            std.setUgstdIdSet(Set.of());
            std.setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum.TIME_SYNC);
            // An empty category set and unknown category 9 are answered with messages, not
            // exceptions.
            assertEquals("用户组分类ID为空。", UserGroupService.syncUserByUgstd(std).getMsg());
            std.setUgstdIdSet(Set.of(9L));
            assertEquals("“用户组分类”不存在。", UserGroupService.syncUserByUgstd(std).getMsg());
            // 3002 has no sync rule, so the sync throws.
            KDBizException e = assertThrows(KDBizException.class, () -> UserGroupService.syncUserByUserGroup(param(3002L)));
            assertEquals("所有相关用户组不存在或均未设置用户同步规则。", e.getMessage());
        }

        @Test
        void aRuleFilterFromFilterGridJsonSelectsRowsAndABadFieldIsNamed() throws Exception {
            // Filter-grid JSON: usertype = 1 and number in li, zhao.
            String json = "{\"filterRow\":[{\"fieldName\":\"usertype\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}],\"logic\":\"and\"},"
                    + "{\"fieldName\":\"number\",\"compareType\":\"in\",\"value\":[{\"value\":\"li\"},{\"value\":\"zhao\"}]}]}";
            // The filter returned from the rule JSON, run against bos_user, selects two rows.
            QFilter filter = UserGroupService.checkRuleJsonRetFilter(3001L, "bos_user", json, Map.of());
            assertEquals(2, QueryServiceHelper.query("bos_user", "id", filter.toArray()).size());
            // The map gives the group's name for the message, which names both the entity and the
            // missing field.
            Exception e = assertThrows(Exception.class, () -> UserGroupService.checkRuleJsonRetFilter(3001L, "bos_user",
                    "{\"filterRow\":[{\"fieldName\":\"dept\",\"compareType\":\"=\",\"value\":[]}]}", Map.of(3001L, "Sales")));
            assertEquals("用户组“Sales”中数据源实体“bos_user”，字段“dept”不存在。", e.getMessage());
        }
    }

    @Test
    void deletingAGroupDeletesItsLinksMembersRuleAndRoles() {
        UserGroupService.deleteUsrGrpRelatedData(3001L);
        assertEquals(0, count("select count(*) from t_sec_usergroup where fid = 3001"));
        assertEquals(0, count("select count(*) from t_perm_usrgrp_inh where fparentid = 3001 or fchildrenid = 3001"));
        assertEquals(0, count("select count(*) from t_sec_usergroupstaff where fusergroupid = 3001"));
        assertEquals(0, count("select count(*) from t_perm_usrgrprel_ruleent where fusrgrpid = 3001"));
        assertEquals(0, count("select count(*) from t_perm_usrgrprole where fusrgrpid = 3001"));
        // Only the 3002 > 3003 link of the two script links remains.
        assertEquals(1, count("select count(*) from t_perm_usrgrp_inh"));
    }

    @Nested
    class Forms {

        @Test
        void theTreeShowsTopGroupsWithTheirDescendantsAndFocusesTheRoot() {
            TreeView tree = new TreeView();
            FormView view = new FormView();
            tree.setView(view);
            UserGroupService.initTree(tree, "root", 2001L);
            // Top-level groups follow the root node, and each carries its descendants below it.
            assertEquals(List.of("root", "3001-1", "3004-4"), tree.getNodes().stream().map(TreeNode::getId).collect(Collectors.toList()));
            TreeNode sales = tree.getNodes().get(1);
            assertEquals("3003-3", sales.getChildren().get(0).getChildren().get(0).getId());
            assertEquals("3002-2", sales.getChildren().get(0).getChildren().get(0).getParentid());
            // The page cache records the group name shown and the focused node, here the root.
            assertEquals("全部", view.getPageCache().get("userGroupName"));
            assertEquals("root", view.getPageCache().get("focusNodeId"));
        }

        @Test
        void categoryTabsEndWithTheDefaultAndASearchTabComesAndGoes() {
            Tab tab = new Tab();
            FormView view = new FormView();
            // The cached selected tab 9 is not a category, so selection falls back to 2001.
            view.getPageCache().put("pageCache_selectedTab", "9");
            UserGroupService.initTab(tab, view);
            // Category tabs come first and the tab with the long numeric key comes last.
            assertEquals(List.of("2001", "1404221671421785088"), tab.getControls().stream().map(c -> c.get("key")).collect(Collectors.toList()));
            assertEquals("2001", tab.getSelectedTab());
            // The search tab is appended as the third tab and made active.
            UserGroupService.addSearchTab(tab, view);
            assertEquals("searchresult", tab.getControls().get(2).get("key"));
            assertEquals("searchresult", tab.getActiveTab());
            // Leaving search mode removes the tab, caches the remaining keys as a JSON array, and
            // activates 2001 again.
            UserGroupService.exitSearchMode(tab, view);
            assertEquals(2, tab.getControls().size());
            assertEquals("[\"2001\",\"1404221671421785088\"]", view.getPageCache().get("pageCache_tabKeys"));
            assertEquals("2001", tab.getActiveTab());
        }

        @Test
        void theGridOfATabHoldsEachGroupUnderItsParentOrFlatWithSeveralParents() {
            FormView view = new FormView();
            FormDataModel model = new FormDataModel();
            UserGroupService.tabSelected("2001", view, model);
            // Each row is "id>pid"; top groups get pid "0".
            assertEquals(Set.of("3002>3001", "3003>3002", "3001>0", "3004>0"), model.getEntries().get("treeentryentity").stream()
                    .map(r -> r.get("id") + ">" + r.get("pid")).collect(Collectors.toSet()));
            UserGroupService.userGroupInherit(3003L, List.of(3004L), AssignModEnum.ASSIGNMODE_INCREMENT, null);
            UserGroupService.tabSelected("2001", view, model);
            // Once 3003 has two parents, the grid goes flat and all four rows get pid "0".
            assertEquals(4, model.getEntries().get("treeentryentity").stream().filter(r -> "0".equals(r.get("pid"))).count());
            // The search tab's rows come from the ids cached as a JSON array.
            view.getPageCache().put("pageCache_searchResultIds", "[5000000001]");
            UserGroupService.tabSelected("searchresult", view, model);
            assertEquals(List.of(Map.of("id", 5000000001L, "pid", "0", "usrgrp", 5000000001L)), model.getEntries().get("treeentryentity"));
        }

        @Test
        void aHyperlinkOpensTheGroupForEditUnlessAnotherUserHoldsItOrItIsOpen() {
            TreeEntryGrid grid = new TreeEntryGrid();
            grid.setRows(List.of(Map.of("id", 3001L), Map.of("id", 3002L)));
            FormView view = new FormView();
            // Row index 1 is group 3002; the current user 7 gets it in edit status.
            UserGroupService.hyperLinkClick(1, view, grid, null);
            assertEquals(OperationStatus.EDIT, view.getShownForms().get(0).getStatus());
            assertEquals(3002L, view.getShownForms().get(0).getPkId());
            // A second click by user 8 opens the group only for viewing while user 7 holds it.
            RequestContext.get().setUserId("8");
            UserGroupService.hyperLinkClick(1, view, grid, null);
            assertEquals(OperationStatus.VIEW, view.getShownForms().get(1).getStatus());
            // A page already open for 3001 is activated instead of showing a new form.
            view.setOpenPages(List.of("root_showForm_userGroupList_3001"));
            UserGroupService.hyperLinkClick(0, view, grid, null);
            assertEquals(2, view.getShownForms().size());
            assertEquals(List.of("root_showForm_userGroupList_3001"), view.getActivatedPages());
        }
    }
}
