/*
 * Serializable, read-only record of one reference condition of a rule: the rule, the field key on
 * the source entity, a base-data type and the value, all fixed by the constructor.
 */
package kd.bos.permission.model.perm.usrgrprule;

import java.io.Serializable;

/**
 * 用户同步规则的一条引用条件：源实体上引用用户组的字段、其基础资料类型及取值
 */
public class GrpRefInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ruleId is typed Object, so its runtime type is whatever the caller passed in.
     */
    private Object ruleId;
    private String grpRefFieldKey;
    private String grpRefBdType;
    private String grpRefValue;

    public GrpRefInfo(Object ruleId, String grpRefFieldKey, String grpRefBdType, String grpRefValue) {
        this.ruleId = ruleId;
        this.grpRefFieldKey = grpRefFieldKey;
        this.grpRefBdType = grpRefBdType;
        this.grpRefValue = grpRefValue;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public String getGrpRefFieldKey() {
        return grpRefFieldKey;
    }

    public String getGrpRefBdType() {
        return grpRefBdType;
    }

    public String getGrpRefValue() {
        return grpRefValue;
    }
}
