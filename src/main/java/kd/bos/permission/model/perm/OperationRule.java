/*
 * Mutable, serializable bean describing a rule attached to one operation of an entity: the app and
 * entity number, the operation type and key, and the rule's id, name and content. All fields are
 * Strings that start null and are set on their own; nothing checks that ruleId, ruleName and rule
 * describe the same rule.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * Operation rule assigned to an entity operation.
 */
public class OperationRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This record's own id, separate from ruleId.
     */
    private String id;
    private String appId;
    private String entityNum;
    private String operationType;
    private String operationKey;
    private String ruleId;
    private String ruleName;
    /**
     * The rule content, held as a string; no format is checked or parsed here.
     */
    private String rule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }
}
