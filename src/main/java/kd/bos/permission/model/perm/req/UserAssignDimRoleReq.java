/*
 * Serializable user-side assignment change: for one user and one dimension type, DimRoleReq rows
 * to assign and rows to revoke. Each row carries its own dimension id, while the dimension type is
 * shared at this level.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 用户视角的分配请求：一个用户在一种隔离维度类型下分配、回收的角色
 */
public class UserAssignDimRoleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 用户ID */
    private Long userId;
    /** 隔离维度类型 */
    private String dimType;
    /** 待分配 */
    private List<DimRoleReq> addList;
    /** 待回收 */
    private List<DimRoleReq> delList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<DimRoleReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimRoleReq> addList) {
        this.addList = addList;
    }

    public List<DimRoleReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimRoleReq> delList) {
        this.delList = delList;
    }
}
