/*
 * Serializable filter for querying operation-rule assignments by application id, entity number,
 * operation type and operation key, all held as strings behind plain accessors with no checks.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * Filter of an operation-rule assignment query.
 */
public class OperationRuleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String entityNum;
    /**
     * Operation type and operation key are separate strings; this class does not relate one to the
     * other.
     */
    private String operationType;
    private String operationKey;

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
}
