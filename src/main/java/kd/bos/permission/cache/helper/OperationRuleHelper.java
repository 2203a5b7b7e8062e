/*
 * Turns perm_operationruleassign rows into OperationRule objects. It filters by app, entity,
 * operation type and operation key, each only when the request gives a non-empty value.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Operation rules assigned to entity operations (perm_operationruleassign): the rule an object
 * must satisfy before the operation may run on it.
 */
public class OperationRuleHelper {

    /**
     * The rule.* paths read the assigned rule's id, name and rule text through the rule reference.
     */
    private static final String FIELDS = "id, appid, entitynum, operationtype, operationkey, rule.id, rule.name, rule.rule";

    /**
     * Assignments matching the request's non-empty fields.
     */
    public static List<OperationRule> getOperationRule(OperationRuleReq req) {
        // A request with all four values empty passes no filters and returns every assignment.
        List<QFilter> filters = new ArrayList<>();
        addFilter(filters, "appid", req.getAppId());
        addFilter(filters, "entitynum", req.getEntityNum());
        addFilter(filters, "operationtype", req.getOperationType());
        addFilter(filters, "operationkey", req.getOperationKey());
        List<OperationRule> rules = new ArrayList<>();
        // Every value, the ids included, is read as a string.
        for (DynamicObject row : QueryServiceHelper.query("perm_operationruleassign", FIELDS, filters.toArray(new QFilter[0]))) {
            OperationRule rule = new OperationRule();
            rule.setId(row.getString("id"));
            rule.setAppId(row.getString("appid"));
            rule.setEntityNum(row.getString("entitynum"));
            rule.setOperationType(row.getString("operationtype"));
            rule.setOperationKey(row.getString("operationkey"));
            rule.setRuleId(row.getString("rule.id"));
            rule.setRuleName(row.getString("rule.name"));
            rule.setRule(row.getString("rule.rule"));
            rules.add(rule);
        }
        return rules;
    }

    private static void addFilter(List<QFilter> filters, String field, String value) {
        // Null and empty values both add no condition; a given value must match exactly.
        if (StringUtils.isNotEmpty(value)) {
            filters.add(new QFilter(field, "=", value));
        }
    }
}
