/*
 * Tests data rule and field rule lookups, copying and the org picker against the data from
 * PermData.load. User 7's rules are expected at org 101 and reach orgs below an include-sub org.
 * Copies to user 8 are checked for being free of duplicates, and the picker is checked for listing
 * only permitted orgs with or without an extra filter.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.req.GetDimObjDocReq;

class DataAndFieldPermissionTest {

    @BeforeEach
    void data() {
        PermData.load();
    }

    @Test
    void aUsersDataRulesHoldInTheirOrgOnly() {
        // User 7's data rule DP1 applies at org 101; at org 100 no data permission is returned.
        assertEquals("DP1", DataPermission.getDataPermission(7, 101, "APP1", "bd_material").getDataRules().get(0).getId());
        assertNull(DataPermission.getDataPermission(7, 100, "APP1", "bd_material"));
        // Without an org, the rule comes back joined with its org as one filter.
        assertEquals("(org = 101 AND (number = M1))", DataPermission.getDataPermWithOrg(7, "APP1", "bd_material").toString());
        // Org 200 carries no data rule for user 7, so the result is null.
        assertNull(DataPermission.getDataPerm(7, "APP1", "bd_material", List.of(200L)));
    }

    @Test
    void copiedDataRulesGiveTheTargetTheSameFilter() {
        DataPermission.copyUserDataPerm(7, 8);
        assertEquals("(org = 101 AND (number = M1))", DataPermission.getDataPermWithOrg(8, "APP1", "bd_material").toString());
        // A second copy adds no row: user 8 still has one data permission row and the same filter.
        DataPermission.copyUserDataPerm(7, 8);
        assertEquals(1, PermData.count("select count(*) from t_perm_userdataperm where fuserid = 8"));
        assertEquals("(org = 101 AND (number = M1))", DataPermission.getDataPermWithOrg(8, "APP1", "bd_material").toString());
    }

    @Test
    void theOrgPickerListsOnlyPermittedOrgs() {
        // The picker works for the current user, so the request context is set to user 7.
        RequestContext.get().setUserId("7");
        GetDimObjDocReq req = new GetDimObjDocReq();
        req.setAppId("app1");
        req.setOrgViewNum("15");
        req.setEntNum("bd_material");
        req.setPermItemId("47150e89000000ac");
        req.setSelectFields("id, number");
        req.setTop(10);
        // The extra enable filter narrows nothing here; both calls list orgs 100 and 101.
        req.setqFilter(new QFilter("enable", "=", "1"));
        DynamicObjectCollection orgs = DataPermission.getDimObjDoc(req);
        assertEquals(Set.of(100L, 101L), orgs.stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
        req.setqFilter(null);
        assertEquals(Set.of(100L, 101L), DataPermission.getDimObjDoc(req).stream().map(o -> o.getLong("id")).collect(Collectors.toSet()));
    }

    @Test
    void fieldRulesReachSubordinateOrgsOfAnIncludeSubOrg() {
        // Org 102 lies below org 100, as getSubOrgIdSet(100) in FunctionPermissionTest shows, so
        // an include-sub field rule on org 100 reaches it.
        FieldControlRule rule = FieldPermission.getFieldControlRule(7, 102, "APP1", "bd_material");
        assertEquals(Set.of("price"), rule.getCanNotReadFields());
        assertEquals(Set.of("name"), rule.getCanNotWriteFields());
        // Org 200 is outside the rule's scope, so nothing is hidden there.
        assertEquals(Set.of(), FieldPermission.getFieldControlRule(7, 200, "APP1", "bd_material").getCanNotReadFields());
        assertEquals(1, FieldPermission.getFieldControlRules(7, "APP1", "bd_material").getFieldControlRules().size());
    }

    @Test
    void copiedFieldPermissionsAreNotDuplicated() {
        FieldPermission.copyUserFieldPerm(7, 8);
        // Copying twice must still leave a single field permission row for user 8.
        FieldPermission.copyUserFieldPerm(7, 8);
        assertEquals(Set.of("price"), FieldPermission.getFieldRulesSum(8, "APP1", "bd_material").getCanNotReadFields());
        assertEquals(1, PermData.count("select count(*) from t_perm_userfieldperm where fuserid = 8"));
    }
}
