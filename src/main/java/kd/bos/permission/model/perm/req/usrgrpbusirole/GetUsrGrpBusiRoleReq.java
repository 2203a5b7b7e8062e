/*
 * Serializable criteria for user-group to business-role links: a returnType plus five filter
 * fields over link, group and role ids and numbers. It is filled by the six-argument constructor
 * or by the no-arg one plus setters, and every value is stored as given.
 */
package kd.bos.permission.model.perm.req.usrgrpbusirole;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户组业务角色关系的查询条件，为空的条件不过滤
 */
public class GetUsrGrpBusiRoleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 返回map的key：1-usrGrpId|busiRoleId，2-id */
    private Integer returnType;
    /** 关系ID */
    private Set<String> mainIdSet;
    /** 用户组ID */
    private Set<Long> usrGrpIdSet;
    /** 用户组编码 */
    private Set<String> usrGrpNumberSet;
    /** 业务角色ID */
    private Set<String> busiRoleIdSet;
    /** 业务角色编码 */
    private Set<String> busiRoleNumberSet;

    /**
     * Leaves all six fields null, returnType included.
     */
    public GetUsrGrpBusiRoleReq() {
    }

    /**
     * Four parameters are Set<String>, so swapping busiRoleIdSet and busiRoleNumberSet still
     * compiles; only usrGrpIdSet is Set<Long>, and the compiler catches it if misplaced.
     */
    public GetUsrGrpBusiRoleReq(Integer returnType, Set<String> mainIdSet, Set<Long> usrGrpIdSet, Set<String> usrGrpNumberSet, Set<String> busiRoleIdSet, Set<String> busiRoleNumberSet) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.usrGrpIdSet = usrGrpIdSet;
        this.usrGrpNumberSet = usrGrpNumberSet;
        this.busiRoleIdSet = busiRoleIdSet;
        this.busiRoleNumberSet = busiRoleNumberSet;
    }

    /**
     * Boxed Integer, null until set, so compare it without auto-unboxing.
     */
    public Integer getReturnType() {
        return returnType;
    }

    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    /**
     * Group ids are Long while role ids are String, so the two kinds cannot be mixed in one set.
     */
    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public void setUsrGrpIdSet(Set<Long> usrGrpIdSet) {
        this.usrGrpIdSet = usrGrpIdSet;
    }

    public Set<String> getUsrGrpNumberSet() {
        return usrGrpNumberSet;
    }

    public void setUsrGrpNumberSet(Set<String> usrGrpNumberSet) {
        this.usrGrpNumberSet = usrGrpNumberSet;
    }

    public Set<String> getBusiRoleIdSet() {
        return busiRoleIdSet;
    }

    public void setBusiRoleIdSet(Set<String> busiRoleIdSet) {
        this.busiRoleIdSet = busiRoleIdSet;
    }

    public Set<String> getBusiRoleNumberSet() {
        return busiRoleNumberSet;
    }

    public void setBusiRoleNumberSet(Set<String> busiRoleNumberSet) {
        this.busiRoleNumberSet = busiRoleNumberSet;
    }
}
