/*
 * Serializable pair linking a business role to one common role it contains, set once through the
 * constructor since no setters exist. The business role id is a Long while the common role id is a
 * String.
 */
package kd.bos.permission.model.perm.busirole;

import java.io.Serializable;

/**
 * 业务角色包含的通用角色
 */
public class BusiRoleComRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务角色ID */
    private Long busiRoleId;
    /** 通用角色ID */
    private String comRoleId;

    public BusiRoleComRole(Long busiRoleId, String comRoleId) {
        this.busiRoleId = busiRoleId;
        this.comRoleId = comRoleId;
    }

    public Long getBusiRoleId() {
        return busiRoleId;
    }

    public String getComRoleId() {
        return comRoleId;
    }
}
