/*
 * Serializable criteria for users' common-role assignments: a returnType plus eight filter fields
 * over assignment, user, role and dimension ids and numbers. Either constructor fills it, and
 * every field, returnType included, has a setter. All values are stored as given, with no copying.
 */
package kd.bos.permission.model.perm.req.userrole;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 用户通用角色分配的查询条件，为空的条件不过滤
 */
public class GetUserRoleDimReq implements Serializable {

    /**
     * Changing it makes older serialized forms of this class unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 返回map的key：1-userId|roleId|dimType|dimId，2-id */
    private Integer returnType;
    /** 分配ID */
    private Set<String> mainIdSet;
    /** 用户ID */
    private Set<Long> userIdSet;
    /** 用户工号 */
    private Set<String> userNumberSet;
    /** 角色ID */
    private Set<String> roleIdSet;
    /** 角色编码 */
    private Set<String> roleNumberSet;
    /** 隔离维度类型 */
    private Set<String> dimTypeSet;
    /** 隔离维度ID */
    private Set<Long> dimIdSet;
    /** 隔离维度类型-隔离维度编码 */
    private Map<String, Set<String>> dimTypeDimNumSetMap;

    /**
     * Leaves every field null, returnType too, so a reader must handle null there.
     */
    public GetUserRoleDimReq() {
    }

    /**
     * Five of the nine parameters are Set<String>, and roleIdSet and roleNumberSet sit side by
     * side, so passing them swapped still compiles but filters on the wrong field.
     */
    public GetUserRoleDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet, Set<String> roleIdSet, Set<String> roleNumberSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
        this.roleIdSet = roleIdSet;
        this.roleNumberSet = roleNumberSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    /**
     * Boxed, so it returns null when unset, and unboxing that in a switch or comparison throws
     * NullPointerException.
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

    public Set<String> getRoleIdSet() {
        return roleIdSet;
    }

    public void setRoleIdSet(Set<String> roleIdSet) {
        this.roleIdSet = roleIdSet;
    }

    public Set<String> getRoleNumberSet() {
        return roleNumberSet;
    }

    public void setRoleNumberSet(Set<String> roleNumberSet) {
        this.roleNumberSet = roleNumberSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    /**
     * Returns the stored map itself, so adding a key through it changes this request.
     */
    public Map<String, Set<String>> getDimTypeDimNumSetMap() {
        return dimTypeDimNumSetMap;
    }

    public void setDimTypeDimNumSetMap(Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }
}
