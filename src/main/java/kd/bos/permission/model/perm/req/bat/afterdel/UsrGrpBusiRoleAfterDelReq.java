/*
 * Carries the user-group business-role links as they stood before a delete, on top of whatever
 * PermOperationReq holds, so later handling can still read what was removed.
 */
package kd.bos.permission.model.perm.req.bat.afterdel;

import java.util.Map;

import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.usrgrpbusirole.UsrGrpBusiRole;

/**
 * 用户组业务角色删除后的请求：删除前的关系
 */
public class UsrGrpBusiRoleAfterDelReq extends PermOperationReq {

    /** 删除前的关系，key为关系ID */
    private Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap;

    public Map<String, UsrGrpBusiRole> getDelUsrGrpBusiRoleMap() {
        return delUsrGrpBusiRoleMap;
    }

    /**
     * Stores the caller's map by reference, so later edits to it show through here.
     */
    public void setDelUsrGrpBusiRoleMap(Map<String, UsrGrpBusiRole> delUsrGrpBusiRoleMap) {
        this.delUsrGrpBusiRoleMap = delUsrGrpBusiRoleMap;
    }
}
