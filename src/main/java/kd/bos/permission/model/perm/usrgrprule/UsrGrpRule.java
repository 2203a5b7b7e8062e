/*
 * Mutable, serializable summary of one user group rule: its id, the owning group's id, number and
 * name, the source entity with the key of its user field, a complexRule flag, an oper value and a
 * ruleConfType. The implicit constructor leaves everything null, and setters fill it; equals is
 * not overridden.
 */
package kd.bos.permission.model.perm.usrgrprule;

import java.io.Serializable;

/**
 * 用户同步规则概要：所属用户组、源实体、用户字段、触发动作、配置方式
 */
public class UsrGrpRule implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id is a Long here, while GetUsrGrpRuleReq filters rule ids as Strings, so ids must be
     * converted when moving between the two.
     */
    private Long id;
    private Long usrGrpId;
    private String usrGrpNum;
    private String usrGrpName;
    private String srcEntity;
    private String userFieldKey;
    /**
     * complexRule is a Boolean object, so an unset rule reads null. Unboxing it throws
     * NullPointerException, whereas Boolean.TRUE.equals(getComplexRule()) yields false.
     */
    private Boolean complexRule;
    private String oper;
    private String ruleConfType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public String getUsrGrpNum() {
        return usrGrpNum;
    }

    public void setUsrGrpNum(String usrGrpNum) {
        this.usrGrpNum = usrGrpNum;
    }

    public String getUsrGrpName() {
        return usrGrpName;
    }

    public void setUsrGrpName(String usrGrpName) {
        this.usrGrpName = usrGrpName;
    }

    public String getSrcEntity() {
        return srcEntity;
    }

    public void setSrcEntity(String srcEntity) {
        this.srcEntity = srcEntity;
    }

    public String getUserFieldKey() {
        return userFieldKey;
    }

    public void setUserFieldKey(String userFieldKey) {
        this.userFieldKey = userFieldKey;
    }

    public Boolean getComplexRule() {
        return complexRule;
    }

    public void setComplexRule(Boolean complexRule) {
        this.complexRule = complexRule;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public String getRuleConfType() {
        return ruleConfType;
    }

    public void setRuleConfType(String ruleConfType) {
        this.ruleConfType = ruleConfType;
    }
}
