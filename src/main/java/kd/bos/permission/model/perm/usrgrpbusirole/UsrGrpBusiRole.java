/*
 * Mutable, serializable bean for one relation row linking a business role to a user group, with
 * fromTypeDesc as text about its source. All four fields start null and are set through setters.
 */
package kd.bos.permission.model.perm.usrgrpbusirole;

import java.io.Serializable;

/**
 * 用户组与业务角色的关系
 */
public class UsrGrpBusiRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 关系ID */
    private String id;
    /** 业务角色ID */
    private String busiRoleId;
    /** 用户组ID */
    private Long userGroupId;
    /** 来源描述 */
    private String fromTypeDesc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusiRoleId() {
        return busiRoleId;
    }

    public void setBusiRoleId(String busiRoleId) {
        this.busiRoleId = busiRoleId;
    }

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public String getFromTypeDesc() {
        return fromTypeDesc;
    }

    public void setFromTypeDesc(String fromTypeDesc) {
        this.fromTypeDesc = fromTypeDesc;
    }
}
