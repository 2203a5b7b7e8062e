/*
 * Tests OperationRuleService.getOperationRule against the data from PermData.load. It lists the
 * operation rule assignments of one entity, or of all entities when no identifier is given. It
 * refuses requests that give only half an identifier pair, and refuses a current user who may not
 * view the assignment form.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.perm.req.OperationRuleReq;

class OperationRuleServiceTest {

    @BeforeEach
    void data() {
        PermData.load();
    }

    /**
     * Builds a request from app id, entity number, operation type and operation key; any of them
     * may be null.
     */
    private static OperationRuleReq req(String appId, String entityNum, String opType, String opKey) {
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId(appId);
        req.setEntityNum(entityNum);
        req.setOperationType(opType);
        req.setOperationKey(opKey);
        return req;
    }

    @Test
    void theAssignmentsOfAnEntityAreListedWithTheirRules() {
        // An entity with app gets its assignments; all nulls list both assignments.
        assertEquals("Enabled only", new OperationRuleService().getOperationRule(req("APP1", "bd_material", null, null))
                .getOperationRules().get(0).getRuleName());
        assertEquals(2, new OperationRuleService().getOperationRule(req(null, null, null, null)).getOperationRules().size());
    }

    @Test
    void halfGivenIdentifiersAreRefused() {
        OperationRuleService service = new OperationRuleService();
        // Each half pair gets its own message: app without entity, entity without app, and key
        // without type.
        assertEquals("请填写表单标识。", assertThrows(RuntimeException.class, () -> service.getOperationRule(req("APP1", null, null, null))).getMessage());
        assertEquals("请填写应用id。", assertThrows(RuntimeException.class, () -> service.getOperationRule(req(null, "bd_material", null, null))).getMessage());
        assertEquals("请填写操作类型。", assertThrows(RuntimeException.class, () -> service.getOperationRule(req(null, null, null, "audit"))).getMessage());
    }

    @Test
    void aUserWithoutViewOnTheAssignmentFormIsRefused() {
        // User 8 lacks view permission on the assignment form, so the call throws KDBizException.
        RequestContext.get().setUserId("8");
        assertThrows(KDBizException.class, () -> new OperationRuleService().getOperationRule(req("APP1", "bd_material", null, null)));
    }
}
