/*
 * Serializable row of a user-side role assignment, used as the element of the add and remove lists
 * in UserAssignDimRoleReq. It matches UserDimReq field for field except that it names a role
 * instead of a user; values are stored as given.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户分配角色时的一行：通用角色、隔离维度、是否含下级、有效期
 */
public class DimRoleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 通用角色ID */
    private String roleId;
    /** 隔离维度ID */
    private Long dimId;
    /** 是否包含下级 */
    private Boolean includeSub;
    /** 有效期开始 */
    private Date startTime;
    /** 有效期结束 */
    private Date endTime;
    /** 来源描述 */
    private String fromTypeDesc;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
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

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
