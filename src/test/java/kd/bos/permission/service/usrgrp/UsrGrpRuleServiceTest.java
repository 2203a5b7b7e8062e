/*
 * Tests the user-group sync rule service both directly and through its extension hook. The hook is
 * found by the service lookup key "perm_usrgrpsync_rule" and built by reflection before each test,
 * right after UserGroupData.load reseeds the fixture. Read tests check rule 3001, group 3004,
 * reference values and the source-entity operation map. The after-save and after-delete tests pass
 * compressed operation snapshots or an autocreate flag in the custom parameter map. They then
 * count rule, detail, group-flag and event-subscription rows.
 */
package kd.bos.permission.service.usrgrp;

import static kd.bos.permission.service.UserGroupData.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.host.Services;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;
import kd.bos.permission.service.UserGroupData;

class UsrGrpRuleServiceTest {

    /**
     * A new instance is made for every test and used only through the IPermExt interface.
     */
    private IPermExt hook;

    @BeforeEach
    void data() throws Exception {
        UserGroupData.load();
        // The looked-up class needs a no-argument constructor; otherwise the reflective call
        // throws and the setup fails.
        hook = (IPermExt) Services.lookup("perm_usrgrpsync_rule").getDeclaredConstructor().newInstance();
    }

    /**
     * Every request targets rule 5001 and carries exactly one custom parameter, so each case can
     * leave out the others.
     */
    private static PermOperationReq req(String key, Object value) {
        PermOperationReq req = new PermOperationReq();
        req.setMainIdSet(Set.of("5001"));
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        req.setCustomParamMap(params);
        return req;
    }

    @Test
    void rulesAreReadByGroupWithTheirReferences() {
        UsrGrpRule rule = UsrGrpRuleService.getGrpRuleSimpleMap(null).get(3001L);
        assertEquals("bos_usergroupstaff", rule.getSrcEntity());
        assertEquals("Sales", rule.getUsrGrpName());
        GrpRefInfo ref = UsrGrpRuleService.getOneGrpRefInfos(3001L).iterator().next();
        assertEquals("usergroup", ref.getGrpRefFieldKey());
        assertEquals("3004", ref.getGrpRefValue());
        GetUsrGrpRuleReq req = new GetUsrGrpRuleReq();
        req.setMainIdSet(Set.of("5001"));
        // Each map value is an array holding the entity and the operation; index 1 is the
        // operation.
        assertEquals("save", UsrGrpRuleService.getSourceEntOperMap(req).get("5001")[1]);
        assertEquals(Set.of(3001L), UsrGrpRuleService.getUsrGrpIdSet(null));
        // An unknown group id gives an empty set, not null.
        assertEquals(Set.of(), UsrGrpRuleService.getOneGrpRefInfos(0L));
    }

    @Test
    void afterSaveFlagsGroupsCopiesTheRuleToSameNamedGroupsAndListensToTheNewOperation() {
        // The snapshot says rule 5001 used to listen to delete. After save it listens to save, so
        // a subscription to bos_usergroupstaff.save with the listener plugin must exist.
        hook.afterMainEntitySave(req("preSourceEntOperMap", StrUtil.compress("{\"5001\":[\"bos_usergroupstaff\",\"delete\"]}")));
        assertEquals(1, count("select count(*) from t_evt_subscription s join t_evt_event e on e.fid = s.fevent"
                + " where e.fnumber = 'bos_usergroupstaff.save' and s.fserviceconfig like '%UgStdEvtListenPlugin%'"));
        assertEquals(1, count("select count(*) from t_perm_usrgrprel_ruleent"));
        PermOperationReq autoCreate = req("autocreate", "1");
        // autocreate "1" copies the rule to groups matching by name. Group 3004 gets a rule entry
        // whose detail points at itself, with operation save.
        hook.afterMainEntitySave(autoCreate);
        assertEquals(1, count("select count(*) from t_perm_usrgrprel_ruleent r join t_perm_usrgrprel_ruleentd d on d.fid = r.fid"
                + " where r.fusrgrpid = 3004 and d.fgrprefvalue = '3004' and r.foper = 'save'"));
        // No group is left with the rule flag '0' after the copy.
        assertEquals(0, count("select count(*) from t_sec_usergroup where fseted_usrsycrule = '0'"));
        // The second save adds no subscription; one per event is kept.
        assertEquals(1, count("select count(*) from t_evt_subscription"));
    }

    @Test
    void aBaseDataTypeWithoutNameMatchesLeavesATip() {
        // The details now point at another base-data type, so no group matches by name and the
        // result carries tip key UsrGrpRuleService_0.
        DB.execute(DBRoute.basedata, "update t_perm_usrgrprel_ruleentd set fgrprefbdtype = 'perm_usrgrprole'");
        assertTrue(hook.afterMainEntitySave(req("autocreate", "1")).getMsg().contains("UsrGrpRuleService_0"));
        // The same flag as Integer 1 instead of the string "1" throws KDBizException.
        assertThrows(KDBizException.class, () -> hook.afterMainEntitySave(req("autocreate", 1)));
    }

    @Test
    void afterDeleteClearsTheGroupsRulesUnflagsThemAndDropsTheUnusedSubscription() {
        hook.afterMainEntitySave(req("preSourceEntOperMap", StrUtil.compress("{}")));
        // The snapshot records group 3001 as having listened to bos_usergroupstaff.save before
        // deletion.
        hook.afterDel(req("preGrpSourceEntOperMap", StrUtil.compress("{\"3001\":[\"bos_usergroupstaff\",\"save\"]}")));
        assertEquals(0, count("select count(*) from t_perm_usrgrprel_ruleent"));
        assertEquals(0, count("select count(*) from t_sec_usergroup where fseted_usrsycrule = '1'"));
        // With no rule left on that event, its subscription is dropped.
        assertEquals(0, count("select count(*) from t_evt_subscription"));
        // A request without the snapshot key still returns code 0.
        assertEquals(0, hook.afterDel(req("other", "x")).getCode());
    }
}
