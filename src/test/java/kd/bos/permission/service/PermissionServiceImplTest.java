/*
 * Exercises the permission service against the example data that PermData reloads before every
 * test: function checks, data rules in the old per-org model and the new per-item model, rules on
 * base-data properties, row matching and operation rules. Some tests insert extra rule rows or
 * switch a system parameter first. This works because the reload clears the parameter table and
 * caches, so each test starts from the script alone.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;

class PermissionServiceImplTest {

    /**
     * Permission item ids used both as call arguments and inside inserted rule rows; the literal
     * in the userdatarule insert must match VIEW.
     */
    private static final String VIEW = "47150e89000000ac";
    private static final String MODIFY = "4715a0df000000ac";

    private PermissionService service;

    /**
     * A fresh load per test undoes the rows and parameters an earlier test inserted.
     */
    @BeforeEach
    void data() {
        PermData.load();
        service = ServiceFactory.getService(PermissionService.class);
    }

    /**
     * Covers three overloads: user, app, entity, item; user, entity, item; and one that also takes
     * the view "15".
     */
    @Test
    void specificPermissionsAreRoutedToTheFunctionCheck() {
        assertTrue(service.hasSpecificPerm(7, "APP1", "bd_material", VIEW));
        assertTrue(service.hasSpecificPerm(8, "bd_material", MODIFY));
        assertFalse(service.hasSpecificPerm(9, "15", "APP1", "bd_material", VIEW));
        assertEquals(Map.of(VIEW, true, MODIFY, true), service.checkMultiPermItemInfos(8, "APP1", "bd_material", Set.of(VIEW, MODIFY)));
    }

    @Test
    void theDataRuleOfTheOldModelHoldsPerOrgAndTheNewModelPerItem() {
        // Under the old model the rule script joins the org condition with the rule's filter.
        assertEquals("(org = 101 AND (number = M1))", service.getDataRuleScript(7L, "APP1", "bd_material", VIEW, Map.of()));
        assertNull(service.getDataRule(8, "APP1", "bd_material", VIEW));
        // The reload deletes every system parameter, so this single row is what turns the new
        // model on.
        DB.execute(DBRoute.basedata, "insert into t_bas_sysparameter (fkey, fvalue) values ('enableolddatarule', 'false')");
        DB.execute(DBRoute.permission, "insert into t_perm_datarule (fid, fname, frule) values (2, 'M2 only',"
                + " '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"M2\"}]}]}')");
        DB.execute(DBRoute.permission, "insert into t_perm_userdatarule (fid, fuserid, fdataruleid, fappid, fentitynum, fpermitemid,"
                + " fdimtype, fdimid, fisincludesub) values (1, 8, 2, 'APP1', 'bd_material', '47150e89000000ac', 'DIM_ORG', 101, '1')");
        // The rule row is for VIEW at org 101 with include-subordinates '1', so org 102 under 101
        // joins: org in [101, 102].
        assertEquals("(org in [101, 102] AND (number = M2))", service.getDataRule(8, "APP1", "bd_material", VIEW).toString());
        // The new rule is stored for VIEW only, so MODIFY gets no rule.
        assertNull(service.getDataRule(8, "APP1", "bd_material", MODIFY));
        // Org 101 carries the rule, so only its filter is returned without the org part; org 200
        // carries none and yields null.
        assertEquals("number = M2", service.getDataRuleWithoutDim(8, "APP1", "bd_material", VIEW, List.of(101L)).toString());
        assertNull(service.getDataRuleWithoutDim(8, "APP1", "bd_material", VIEW, List.of(200L)));
    }

    @Test
    void aPropertyRuleAndTheRulesOfItsBaseDataHoldTogether() {
        // The creator property of bd_material holds number in [u7, u8] for user 7; limited to org
        // 200 no rule applies.
        assertEquals("number in [u7, u8]", service.getDataRuleForBdProp(7, "APP1", "bd_material", "creator", VIEW, null, false, Map.of()).toString());
        assertNull(service.getDataRuleForBdProp(7, "APP1", "bd_material", "creator", VIEW, List.of(200L), false, Map.of()));
        DB.execute(DBRoute.permission, "insert into t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) values ('2', 'DP1', 'APP1', 'bos_user',"
                + " '{\"filterRow\":[{\"fieldName\":\"enable\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}')");
        // With the last flag true, the bos_user rule inserted above is ANDed onto the property
        // rule.
        assertEquals("(number in [u7, u8] AND (enable = 1))",
                service.getDataRuleForBdProp(7, "APP1", "bd_material", "creator", VIEW, null, true, Map.of()).toString());
        // without a property rule the rules of the referred base data still hold
        assertEquals("enable = 1", service.getDataRuleForBdProp(7, "APP1", "perm_useradmintags", "user", VIEW, null, true, Map.of()).toString());
    }

    @Test
    void rowsMatchTheDataRuleOneByOne() {
        // Gives user 7's bos_user data a rule that admits only numbers u7 and u8.
        DB.execute(DBRoute.permission, "insert into t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) values ('2', 'DP1', 'APP1', 'bos_user',"
                + " '{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"in\",\"value\":[{\"value\":\"u7\"},{\"value\":\"u8\"}]}]}')");
        // Adds an entity design row for bos_user next to the script's data.
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fdata) values ('E2', 'bos_user', '{}')");
        // Each id is checked on its own: 7 and 8 match the number rule, 1 does not.
        assertEquals(Map.of(1L, false, 7L, true, 8L, true), service.matchDataRuleWithoutDim(7L, "APP1", "bos_user", VIEW,
                new QFilter[]{new QFilter("id", "in", List.of(1L, 7L, 8L))}, null));
        // The set holding id 1, which failed above, is answered with false.
        assertFalse(service.matchDataRule(7, "APP1", "bos_user", VIEW, new QFilter[]{new QFilter("id", "in", List.of(1L, 7L))}));
    }

    @Test
    void anOperationRuleFiltersAndNamesTheObjectsThatFailIt() {
        // An audit rule on bd_material exists and comes back as a filter; save has none, so the
        // call returns null.
        assertEquals("enable = 1", service.getOperationRuleFilter("APP1", "bd_material", "audit", 0L).toString());
        assertNull(service.getOperationRuleFilter("APP1", "bd_material", "save", 0L));
        StringBuilder tips = new StringBuilder();
        // The tips builder collects "[id]: message" for each object that fails; here only 9 fails.
        assertEquals(Map.of(1L, true, 9L, false), service.checkOperationRule(7L, "bos_user", "disable", List.of(1L, 9L), tips));
        assertEquals("[9]: Enabled only", tips.toString());
    }

    @Test
    void schemeLookupsAnswerWithAResult() {
        // An unknown scheme id comes back as a result object that is not ok, which the assertion
        // reads instead of catching an exception.
        assertFalse(new PermissionServiceImpl().getScheme(-1L).isOk());
    }
}
