/*
 * Mutable, serializable bean for one assignment of a common role to a user in a dimension object,
 * with an include-sub flag and a start and end time. Every field is filled through setters after
 * the implicit constructor, so unset fields stay null. equals and hashCode are Object's, so two
 * beans with equal values remain distinct.
 */
package kd.bos.permission.model.perm.userrole;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户在隔离维度上的通用角色分配
 */
public class UserRoleDim implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 分配ID */
    private String id;
    /** 用户ID */
    private Long userId;
    /** 通用角色ID */
    private String roleId;
    /** 隔离维度类型 */
    private String dimType;
    /** 隔离维度ID */
    private Long dimId;
    /** 是否包含下级 */
    private Boolean includeSub;
    /** 有效期开始 */
    private Date startTime;
    /** 有效期结束 */
    private Date endTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
