/*
 * Serializable role-side assignment change: for one common role and one dimension type, a list of
 * UserDimReq rows to assign and another to revoke. It mirrors UserAssignDimRoleReq, which fixes
 * the user and varies the role.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.List;

/**
 * 角色视角的分配请求：一个通用角色在一种隔离维度类型下分配、回收的用户
 */
public class RoleAssignUserDimReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 通用角色ID */
    private String roleId;
    /** 隔离维度类型 */
    private String dimType;
    /** 待分配 */
    private List<UserDimReq> addList;
    /** 待回收 */
    private List<UserDimReq> delList;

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

    public List<UserDimReq> getAddList() {
        return addList;
    }

    public void setAddList(List<UserDimReq> addList) {
        this.addList = addList;
    }

    public List<UserDimReq> getDelList() {
        return delList;
    }

    public void setDelList(List<UserDimReq> delList) {
        this.delList = delList;
    }
}
