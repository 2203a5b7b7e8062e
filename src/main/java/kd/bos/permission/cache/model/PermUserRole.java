/*
 * Immutable snapshot of one user-role assignment row from perm_userrole_multype, built by
 * userrole2pur and read only through getters. It keeps the dimension id and type, the user and
 * role, the include-sub flag and the validity window.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 用户通用角色分配的快照（perm_userrole_multype 的一行），用于权限日志
 */
public class PermUserRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Long dimId;
    private Long userId;
    private String roleId;
    /** 是否包含下级："1"/"0" */
    private String includeSub;
    private String dimType;
    private Date startTime;
    private Date endTime;

    public PermUserRole(String id, Long dimId, Long userId, String roleId, String includeSub, String dimType,
                        Date startTime, Date endTime) {
        this.id = id;
        this.dimId = dimId;
        this.userId = userId;
        this.roleId = roleId;
        this.includeSub = includeSub;
        this.dimType = dimType;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * perm_userrole_multype 的一行转为快照
     */
    public static PermUserRole userrole2pur(DynamicObject userRole) {
        // Maps ORM columns to fields: itemclass_id becomes dimId, user_id userId, role_id roleId
        // and itemclasstypefield dimType; the includesuborg boolean turns into "1" for true and
        // "0" for false, so a row with includesuborg true yields includeSub "1".
        return new PermUserRole(userRole.getString("id"), userRole.getLong("itemclass_id"), userRole.getLong("user_id"),
                userRole.getString("role_id"), userRole.getBoolean("includesuborg") ? "1" : "0",
                userRole.getString("itemclasstypefield"), userRole.getDate("starttime"), userRole.getDate("endtime"));
    }

    public String getId() {
        return id;
    }

    public Long getDimId() {
        return dimId;
    }

    public Long getUserId() {
        return userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getIncludeSub() {
        return includeSub;
    }

    public String getDimType() {
        return dimType;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }
}
