/*
 * Serializable query input pairing a dimension type and a user id with optional user id and user
 * number sets that narrow the result. Either constructor fills it and the getters read it back,
 * with no copying or null checks, so empty and null sets reach the reader unchanged.
 */
package kd.bos.permission.model.perm.req.permctrltype;

import java.io.Serializable;
import java.util.Set;

/**
 * 管理员可管辖的用户的查询条件
 */
public class GetHasPermUserReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 隔离维度类型 */
    private String dimType;
    /** 管理员ID */
    private Long userId;
    /** 限定的用户ID */
    private Set<Long> userIdSet;
    /** 限定的用户工号 */
    private Set<String> userNumberSet;

    /**
     * Leaves every field null until the setters run.
     */
    public GetHasPermUserReq() {
    }

    /**
     * Stores each argument as given; the two sets are kept by reference, so later edits by the
     * caller show here.
     */
    public GetHasPermUserReq(String dimType, Long userId, Set<Long> userIdSet, Set<String> userNumberSet) {
        this.dimType = dimType;
        this.userId = userId;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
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

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumberSet() {
        return userNumberSet;
    }

    public void setUserNumberSet(Set<String> userNumberSet) {
        this.userNumberSet = userNumberSet;
    }
}
