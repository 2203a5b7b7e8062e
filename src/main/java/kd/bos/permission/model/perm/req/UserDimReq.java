/*
 * Serializable row of a role-side assignment, held in the lists of RoleAssignUserDimReq. It
 * matches DimRoleReq field for field except that it names a user instead of a role, and every
 * value is stored as given.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Date;

/**
 * 角色分配用户时的一行：用户、隔离维度、是否含下级、有效期
 */
public class UserDimReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private Long userId;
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

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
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
