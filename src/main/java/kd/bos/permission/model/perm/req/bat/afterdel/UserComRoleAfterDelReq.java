/*
 * Extends the save/delete hook request with the user common-role assignments removed by a delete,
 * kept in a map from assignment id to UserRoleDim. It inherits every parent field and accessor,
 * including the permission-log parameters.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.userrole.UserRoleDim;

/**
 * 用户通用角色删除后的请求：删除前的分配
 */
public class UserComRoleAfterDelReq extends PermOperationReq {

    /** 删除前的分配，key为分配ID */
    private Map<String, UserRoleDim> delUserRoleDimMap;

    public Map<String, UserRoleDim> getDelUserRoleDimMap() {
        return delUserRoleDimMap;
    }

    public void setDelUserRoleDimMap(Map<String, UserRoleDim> delUserRoleDimMap) {
        this.delUserRoleDimMap = delUserRoleDimMap;
    }
}
