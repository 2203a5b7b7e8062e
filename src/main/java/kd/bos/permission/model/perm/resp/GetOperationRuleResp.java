/*
 * Carries the list of OperationRule given to the constructor. There is no setter, and the getter
 * returns that same list instance.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.OperationRule;

/**
 * Operation-rule assignments found.
 */
public class GetOperationRuleResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<OperationRule> operationRules;

    public GetOperationRuleResp(List<OperationRule> operationRules) {
        this.operationRules = operationRules;
    }

    public List<OperationRule> getOperationRules() {
        return operationRules;
    }
}
