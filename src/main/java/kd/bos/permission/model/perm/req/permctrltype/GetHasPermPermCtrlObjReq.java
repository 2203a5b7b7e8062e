/*
 * Serializable query input pairing a dimension type and a user id with optional id and number sets
 * that narrow the result. It is filled either through the four-argument constructor or through the
 * no-arg one plus setters; neither copies the sets or checks for null.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * 管理员可管辖的权限控制对象的查询条件
 */
public class GetHasPermPermCtrlObjReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 隔离维度类型 */
    private String dimType;
    /** 管理员ID */
    private Long userId;
    /** 限定的隔离维度ID */
    private Set<Long> dimIdSet;
    /** 限定的隔离维度编码 */
    private Set<String> dimNumSet;

    /**
     * Leaves every field null until the setters run.
     */
    public GetHasPermPermCtrlObjReq() {
    }

    /**
     * Stores each argument as given, with both sets kept by reference, so later edits by the
     * caller show here.
     */
    public GetHasPermPermCtrlObjReq(String dimType, Long userId, Set<Long> dimIdSet, Set<String> dimNumSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.dimIdSet = dimIdSet;
        this.dimNumSet = dimNumSet;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Set<String> getDimNumSet() {
        return dimNumSet;
    }

    public void setDimNumSet(Set<String> dimNumSet) {
        this.dimNumSet = dimNumSet;
    }
}
