/*
 * Exercises the user handover service against a database that is rebuilt before every test. The
 * seed has user 1 as the current user, normal users 11, 13, 15 and 17, a type '6' user 20, and one
 * handover 11→13 whose path row holds the chain "11,13". Helpers build save and delete requests,
 * compressed before-change snapshots and one-row creator filters. The tests cover the pre-save
 * check, the pickable user ranges and reading handovers by number. They also cover rebuilding path
 * rows after save and delete, the handover compare types on filter grids, and turning a handover
 * condition into a user-id filter. State carries between calls only through these tables and the
 * handover cache, so each test relies on the reset done by usersAndHandovers.
 */
package kd.bos.permission.service.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterDelReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterSaveReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.PermCommonServiceImpl;

class UserHandOverServiceTest {

    @BeforeEach
    void usersAndHandovers() {
        // Both parameter tables are emptied as well, so a switch such as enablepermlog,
        // isjustshowadmincharged or disvisitfield set by one test never leaks into the next.
        for (String table : new String[]{"t_sec_user", "t_user_handover", "t_user_handover_path", "t_bas_sysparameter",
                "t_bas_formparameter", "t_bd_log"}) {
            DB.execute(DBRoute.basedata, "delete from " + table);
        }
        DB.execute(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fname, fusertype, fenable) values "
                + "(1, 'admin', 'Admin', '1', '1'), (11, 'u11', 'Ann', '1', '1'), (13, 'u13', 'Bob', '1', '1'), "
                + "(15, 'u15', 'Cid', '1', '1'), (17, 'u17', 'Dan', '1', '1'), (20, 'bot', 'Robot', '6', '1')");
        // The seed's only handover pair is 11→13. Its path row below is written directly, because
        // record never touches t_user_handover_path.
        record(101, 11, 13);
        DB.execute(DBRoute.basedata, "insert into t_user_handover_path (fid, fto, ffrompath) values (201, 13, '11,13')");
        // Cached handed-over-to-me user ids would otherwise survive from earlier tests and hide
        // the seeded path. The last test shows the service reads this cache.
        CacheMrg.clearCache(CacheMrg.getType4HandOverToMeUserids(), new String[]{"11", "13", "15", "17"});
        // User 1 becomes the creator the pre-save check writes into each proposed record.
        RequestContext.get().setUserId("1");
    }

    /**
     * Writes only the handover row. Path rows appear only when a test calls afterMainEntitySave or
     * afterDel.
     */
    private static void record(long id, long from, long to) {
        DB.execute(DBRoute.basedata, "insert into t_user_handover (fid, fbd_fromid, fbd_toid, fcreatetime) values (?, ?, ?, now())",
                new Object[]{id, from, to});
    }

    /**
     * Maps each target id to its ffrompath text, in which several chains are joined by '|'. A
     * target with no row is simply absent from the map.
     */
    private static Map<Long, String> paths() {
        return DB.query(DBRoute.basedata, "select fto, ffrompath from t_user_handover_path", rs -> {
            Map<Long, String> result = new HashMap<>();
            while (rs.next()) {
                result.put(rs.getLong(1), rs.getString(2));
            }
            return result;
        });
    }

    /**
     * Every check turns on the from-user limit flag and passes the sources in the given order.
     */
    private static PermCheckResp check(String to, String... from) {
        UserHandOverBeforeSaveCheckReq req = new UserHandOverBeforeSaveCheckReq();
        req.setFromUser(from);
        req.setToUser(to);
        req.setFromUerLimit(true);
        return new UserHandOverService().beforeSaveCheck(req);
    }

    /**
     * Arguments are read as (from, to) pairs. For example, snapshot(13, 15) compresses
     * [{"fromUserId":13,"toUserId":15}]. An odd count throws ArrayIndexOutOfBoundsException on
     * fromTo[i + 1].
     */
    private static String snapshot(long... fromTo) throws Exception {
        List<Map<String, Long>> list = new ArrayList<>();
        for (int i = 0; i < fromTo.length; i += 2) {
            list.add(Map.of("fromUserId", fromTo[i], "toUserId", fromTo[i + 1]));
        }
        return StrUtil.compress(JSON.toJSONString(list));
    }

    /**
     * Set.of throws IllegalArgumentException on a repeated id. A null preData means the request
     * carries no snapshot.
     */
    private static UserHandOverAfterSaveReq saved(String preData, String... ids) {
        UserHandOverAfterSaveReq req = new UserHandOverAfterSaveReq();
        req.setMainIdSet(Set.of(ids));
        req.setPreDataMapStr(preData);
        return req;
    }

    private static UserHandOverAfterDelReq deleted(String preData, String... ids) {
        UserHandOverAfterDelReq req = new UserHandOverAfterDelReq();
        req.setMainIdSet(Set.of(ids));
        req.setPreDataMapStr(preData);
        return req;
    }

    /**
     * The row names creator.name only so that replaceUserHandOver can be seen to rewrite it into
     * creator.id.
     */
    private static FilterCondition condition(String compareType) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("creator.name");
        row.setCompareType(compareType);
        FilterCondition fc = new FilterCondition();
        fc.getFilterRow().add(row);
        return fc;
    }

    /**
     * Values are turned into strings and sorted, so the service's order does not matter.
     * Duplicates are kept, and some asserts depend on them.
     */
    private static List<String> values(FilterCondition fc) {
        return fc.getFilterRow().get(0).getValue().stream().map(v -> String.valueOf(v.getValue())).sorted().collect(Collectors.toList());
    }

    @Test
    void aProposedHandoverPassesWithTheRecordsToSave() {
        // Sources 15 and 17 have no handover yet, so both pass. The response data is a JSON array
        // of the records to save.
        PermCheckResp resp = check("13", "15", "17");
        assertTrue(resp.isPass(), resp.getMsg());
        JSONArray records = JSON.parseArray(resp.getData());
        Set<String> pairs = new HashSet<>();
        for (Object one : records) {
            JSONObject record = (JSONObject) one;
            // Each record becomes "from>to by creator", so the set compare ignores order. A
            // creator of 1 proves the current user was stamped.
            pairs.add(record.getLong("fromUserId") + ">" + record.getLong("toUserId") + " by " + record.getString("creatorId"));
        }
        assertEquals(Set.of("15>13 by 1", "17>13 by 1"), pairs);
    }

    @Test
    void aProposedHandoverIsRefusedByTheCodesLimits() {
        // A null request returns the fixed null-argument message instead of throwing. Each case
        // below is identified only by its message key.
        assertEquals("入参 reqOri 为空。", new UserHandOverService().beforeSaveCheck(null).getMsg());
        // The cases, in order: no source, empty target, too many sources, user 1 as a source, and
        // the target also listed as a source.
        assertEquals("UserHandOverService_0", check("13").getMsg());
        assertEquals("UserHandOverService_1", check("", "15").getMsg());
        // Holds 21 ids, 100 to 120, none of them seeded. Only the count refusal is asserted for
        // them.
        String[] many = new String[21];
        for (int i = 0; i < many.length; i++) {
            many[i] = String.valueOf(100 + i);
        }
        assertEquals("UserHandOverService_2", check("13", many).getMsg());
        assertEquals("UserHandOverService_3", check("13", "15", "1").getMsg());
        assertEquals("UserHandOverService_4", check("15", "15", "17").getMsg());
        // Source 11 already hands over to 13 in the seed, so message _6 wraps _5 listing that pair
        // by user names, Ann and Bob.
        assertEquals("UserHandOverService_6 [UserHandOverService_5 [Ann, Bob]]", check("13", "11", "15").getMsg());
        // A type '6' target is refused by a thrown KDBizException, not by a message in the
        // response.
        assertThrows(KDBizException.class, () -> check("20", "15"));
    }

    @Test
    void thePickableUsersLeaveOutBuiltInAndRobotAccounts() {
        // With no filters and no id set, the range holds every seeded user except 1 and the type
        // '6' user 20.
        assertEquals(Set.of(11L, 13L, 15L, 17L), UserHandOverService.getFromUserIdF7Range(null, null));
        List<QFilter> custom = new ArrayList<>(List.of(new QFilter("name", "in", Set.of("Ann", "Cid"))));
        // The name filter leaves 11 and 15. The id set then keeps only ids it contains: of {11,
        // 15}, only 15 is also in {1, 15, 20}.
        assertEquals(Set.of(15L), UserHandOverService.getFromUserIdF7Range(custom, Set.of(1L, 15L, 20L)));
    }

    @Test
    void withTheSwitchOnAnAdministratorPicksOnlyTheUsersHeGoverns() {
        // All rows use fids of 5000000001 or more so the finally block can delete exactly them.
        // User 17 is tagged as an admin and bound to a group whose members are 11 and 13.
        String[] rows = {"t_perm_useradmintags (fid, fuserid) values (5000000001, 17)",
                "t_perm_admingroup (fid, fnumber) values (5000000002, 'handover-admins')",
                "t_perm_admingroupuser (fentryid, fid, fuserid) values (5000000003, 5000000002, 11), (5000000004, 5000000002, 13)",
                "t_perm_useradmingroup (fid, fuserid, fusergroupid) values (5000000005, 17, 5000000002)"};
        DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('isjustshowadmincharged', 'true')");
        for (String row : rows) {
            DB.execute(DBRoute.permission, "insert into " + row);
        }
        // The range is worked out for the current user, so 17 must be current for its group to
        // apply.
        RequestContext.get().setUserId("17");
        try {
            assertEquals(Set.of(11L, 13L), UserHandOverService.getFromUserIdF7Range(null, null));
        } finally {
            for (String row : rows) {
                // The table name is the text before the first space of each row string. The
                // admingroupuser rows share fid 5000000002, which the same bound also removes.
                DB.execute(DBRoute.permission, "delete from " + row.substring(0, row.indexOf(' ')) + " where fid >= 5000000001");
            }
        }
    }

    @Test
    void handoversAreReadByUserNumbersAndGroupedByTarget() {
        record(102, 15, 13);
        // The handovers are now 11→13, 15→13 and 13→17. Only the first two have target u13.
        record(103, 13, 17);
        GetUserHandOverReq req = new GetUserHandOverReq();
        req.setToUserNumSet(Set.of("u13"));
        // "to" groups the records by target id, so 13→17 falls outside both the query and the map.
        Map<Long, Set<UserHandOver>> byTarget = UserHandOverService.getUserHandOverMap(req, "to");
        assertEquals(Set.of(13L), byTarget.keySet());
        assertEquals(Set.of("Ann", "Cid"), byTarget.get(13L).stream().map(UserHandOver::getFromUserName).collect(Collectors.toSet()));
        // an unknown number drops its criterion, so every record is read
        req.setToUserNumSet(Set.of("nobody"));
        assertEquals(3, UserHandOverService.getUserHandOverSet(req).size());
    }

    @Test
    void pathsAreBuiltFromTheSourcesChainsAndCutAtTheRemovedPairAndTheSaveIsLogged() throws Exception {
        DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enablepermlog', 'true')");
        // 17 has no path of its own: the plain pair; 13 brings its chain 11,13
        record(102, 17, 15);
        record(103, 13, 15);
        UserHandOverAfterSaveReq save = saved(null, "102", "103");
        PermLogReq log = new PermLogReq();
        log.setFormIdentity("user_handover");
        log.setOp("save");
        // The log request only reaches the log table because enablepermlog was switched on above.
        save.setPermLogReq(log);
        assertTrue(new UserHandOverService().afterMainEntitySave(save).isOk());
        // Target 15 now has two chains, joined by '|'. Splitting on the escaped bar makes the
        // compare order-free.
        assertEquals(Set.of("17,15", "11,13,15"), Set.of(paths().get(15L).split("\\|")));
        String logged = DB.query(DBRoute.basedata, "select fcontent from t_bd_log", rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("user_handover", JSON.parseObject(logged).getString("form_identity"));

        // removing 13 -> 15 drops every item ending in 13,15 and keeps the others
        DB.execute(DBRoute.basedata, "delete from t_user_handover where fid = 103");
        // The table row is already gone, so the snapshot is the only source of the removed pair
        // 13→15.
        new UserHandOverService().afterDel(deleted(snapshot(13, 15), "103"));
        assertEquals("17,15", paths().get(15L));

        // removing the last pair of a target leaves it no path row
        DB.execute(DBRoute.basedata, "delete from t_user_handover where fid = 101");
        // 11→13 was target 13's only pair, so the whole path row goes, not just an empty chain.
        new UserHandOverService().afterDel(deleted(snapshot(11, 13), "101"));
        assertFalse(paths().containsKey(13L));
    }

    @Test
    void removingAPairKeepsThePathOfASourceWhoseIdEndsInTheRemovedSource() throws Exception {
        // User 111's id ends in 11, so removing the pair 11→13 must match whole ids and keep
        // "111,13".
        DB.execute(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fname, fusertype, fenable) values (111, 'u111', 'Eve', '1', '1')");
        record(102, 111, 13);
        new UserHandOverService().afterMainEntitySave(saved(null, "102"));
        assertEquals(Set.of("11,13", "111,13"), Set.of(paths().get(13L).split("\\|")));
        DB.execute(DBRoute.basedata, "delete from t_user_handover where fid = 101");
        new UserHandOverService().afterDel(deleted(snapshot(11, 13), "101"));
        assertEquals("111,13", paths().get(13L));
    }

    @Test
    void aSnapshotThatCannotBeReadFailsTheSave() {
        // A preData that is not a compressed snapshot makes the save throw KDBizException instead
        // of returning a failed result.
        assertThrows(KDBizException.class, () -> new UserHandOverService().afterMainEntitySave(saved("not compressed", "101")));
    }

    @Test
    void theFilterGridOffersTheHandoverCompareTypesOnUserFields() {
        FilterGrid grid = new FilterGrid();
        GetFilterFieldsParameter parameter = new GetFilterFieldsParameter("user_handover");
        // Reached through the common service entry point. The two fields bd_from and bd_to each
        // get the handover compare types.
        new PermCommonServiceImpl().addCustomCompareType(grid, parameter);
        assertEquals(Set.of("bd_from", "bd_to"), grid.getCustomCompareTypes().keySet());
        assertEquals(Set.of("perm_curuserhandoverand", "perm_noncuruserhandoverand"),
                grid.getCustomCompareTypes().get("bd_to").stream().map(t -> t.getId()).collect(Collectors.toSet()));
        // The same field keys are registered on the grid and on the parameter.
        assertEquals(grid.getCustomCompareTypes().keySet(), parameter.getCustomCompareTypes().keySet());
    }

    @Test
    void fieldsTheProductHidesGetNoHandoverCompareTypes() {
        // The form parameter lists bd_to in disvisitfield as a JSON array, so only bd_from keeps
        // its types.
        DB.execute(DBRoute.basedata, "insert into t_bas_formparameter (fformid, fkey, fvalue) values ('user_handover', 'disvisitfield', '[\"bd_to\"]')");
        FilterGrid grid = new FilterGrid();
        UserHandOverService.addCustomCompareType(grid, new GetFilterFieldsParameter("user_handover"));
        assertEquals(Set.of("bd_from"), grid.getCustomCompareTypes().keySet());
    }

    @Test
    void handoverConditionsBecomeTheUserAndThoseHandedOverToIt() {
        // false asks for a filter. Target 13 yields three values: 11 from the seeded chain, and 13
        // twice. The row is rewritten to creator.id with "in".
        FilterCondition fc = new PermCommonServiceImpl().replaceUserHandOver(13L, condition("perm_curuserhandoverand"), false);
        SimpleFilterRow row = fc.getFilterRow().get(0);
        assertEquals("in", row.getCompareType());
        assertEquals("creator.id", row.getFieldName());
        assertEquals(List.of("11", "13", "13"), values(fc));

        // The "non" compare type turns the row into "not in".
        FilterCondition not = UserHandOverService.replaceUserHandOver(13L, condition("perm_noncuruserhandoverand"), true);
        assertEquals("not in", not.getFilterRow().get(0).getCompareType());
    }

    @Test
    void withoutHandoversASavedRuleMatchesNoUserAndAFilterTheUserAlone() {
        // User 17 has no handover. As a saved rule (true) it yields only 999, which no seeded user
        // has; as a filter it yields 17 alone.
        assertEquals(List.of("999"), values(UserHandOverService.replaceUserHandOver(17L, condition("perm_curuserhandoverand"), true)));
        assertEquals(List.of("17"), values(UserHandOverService.replaceUserHandOver(17L, condition("perm_curuserhandoverand"), false)));
    }

    @Test
    void aSavedHandoverClearsTheCachedUsersOfItsTarget() throws Exception {
        // The first call leaves a result for 15 with no handovers. The later call only differs if
        // the save cleared it.
        assertEquals(List.of("999"), values(UserHandOverService.replaceUserHandOver(15L, condition("perm_curuserhandoverand"), true)));
        record(102, 13, 15);
        new UserHandOverService().afterMainEntitySave(saved(null, "102"));
        // After 13→15 is saved, target 15 reaches 11 and 13 through the chain 11,13,15, and 15
        // appears twice.
        assertEquals(List.of("11", "13", "15", "15"), values(UserHandOverService.replaceUserHandOver(15L, condition("perm_curuserhandoverand"), true)));
    }
}
