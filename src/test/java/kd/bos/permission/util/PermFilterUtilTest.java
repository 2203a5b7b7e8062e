/*
 * Checks the QFilter trees that PermFilterUtil builds for views and lists against the permission
 * fixture loaded by PermData.load. The expected org ids 100 and 101 and users 1, 7 and 8 all come
 * from that fixture. Several tests switch the request user, so a filter's result depends on the
 * user set just before it is built. Nested conditions are reached through getNests, and the
 * property, operator and value are read separately or through toString.
 */
package kd.bos.permission.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.service.PermData;

class PermFilterUtilTest {

    @BeforeEach
    void data() {
        // Reloaded before each test so each test builds filters from the same fixture data.
        PermData.load();
    }

    @Test
    void theViewFilterJoinsPermittedOrgsDataRulesAndTheOperationRule() {
        // The top condition holds the permitted orgs, and the data rule sits in the first nested
        // filter.
        QFilter filter = PermFilterUtil.getViewPermFilter(7L, "app1", "bd_material");
        // The property, operator and value are joined into one string so a single assertion covers
        // all three, e.g. "org in [100, 101]".
        assertEquals("org in [100, 101]", filter.getProperty() + " " + filter.getCP() + " " + filter.getValue());
        assertEquals("org = 101", filter.getNests().get(0).getFilter().getProperty() + " = "
                + filter.getNests().get(0).getFilter().getValue());
    }

    @Test
    void roleListFiltersArePrefixedWithTheRoleField() {
        Map<String, Object> params = new HashMap<>();
        params.put("roleIdField", "role");
        params.put("dimType", "bos_org");
        params.put("filterAppNumsStr", "app1");
        // roleIdField is put before each property, and the app number "app1" is expected back
        // upper-cased as "APP1" on the bizdomain condition.
        QFilter filter = PermFilterUtil.getComRoleQfilter(params);
        assertEquals("role.dimtypeid", filter.getProperty());
        assertEquals("role.bizdomain", filter.getNests().get(1).getFilter().getProperty());
        assertEquals(List.of("APP1"), filter.getNests().get(1).getFilter().getValue());
    }

    @Test
    void anAdministratorsListIsLimitedOnlyWhenTheSwitchIsOn() {
        RequestContext.get().setUserId("8");
        Map<String, Object> params = new HashMap<>();
        params.put("dimObjIdField", "org");
        params.put("enableJustShowAdminCharged", false);
        // With the switch off there is no filter at all (null), even for user 8.
        assertNull(PermFilterUtil.getDimObjQfilter(params));
        params.put("enableJustShowAdminCharged", true);
        // With the switch on, user 8 is limited to org 101, and the users in that user's charge
        // give "user in [7]" on userField.
        assertEquals("org in [101]", PermFilterUtil.getDimObjQfilter(params).toString());
        params.put("userField", "user");
        assertEquals("user in [7]", PermFilterUtil.getAdminChargeUserQfilter(params).toString());
        RequestContext.get().setUserId("1");
        // User 1 gets no filter even with the switch on.
        assertNull(PermFilterUtil.getDimObjQfilter(params));
    }

    @Test
    void aBusinessRoleListKeepsTheRolesOfGovernedOrgs() {
        RequestContext.get().setUserId("8");
        Map<String, Object> params = new HashMap<>();
        params.put("busiRoleIdField", "busirole");
        params.put("showForSpecial", false);
        // With showForSpecial false, business roles are limited through the role's org entry to
        // the orgs user 8 governs.
        QFilter filter = PermFilterUtil.getBusiRoleQfilter(params);
        assertEquals("busirole.org_entry.dim_num", filter.getProperty());
        // The value is a collection, so it is copied into a List to compare by element.
        assertEquals(List.of(101L), List.copyOf((Collection<?>) filter.getValue()));
    }

    @Test
    void aListGetsTheOrgFilterTheDataRuleAndOnBaseDataTheUseOrgFilter() {
        RequestContext.get().setUserId("7");
        List<QFilter> filters = PermFilterUtil.getPermAndBdCtrlFilter("APP1", "bd_material", new HashMap<>());
        assertEquals("org in [100, 101]", filters.get(0).toString());
        // The second filter joins the data-rule org with its nested number condition by AND.
        assertEquals("(org = 101 AND (number = M1))", filters.get(1).toString());
        // Registering bd_material in t_bas_basedatactrl makes it controlled base data, so the
        // first filter becomes the use-org filter built from bdCtrl_useOrgIds.
        DB.execute(DBRoute.base, "insert into t_bas_basedatactrl (fentitynum) values ('bd_material')");
        Map<String, Object> param = new HashMap<>();
        param.put("bdCtrl_useOrgIds", List.of(101L));
        assertEquals("useorg in [101]", PermFilterUtil.getPermAndBdCtrlFilter("APP1", "bd_material", param).get(0).toString());
        // Removed so the control row doesn't reach other tests.
        DB.execute(DBRoute.base, "delete from t_bas_basedatactrl");
    }
}
