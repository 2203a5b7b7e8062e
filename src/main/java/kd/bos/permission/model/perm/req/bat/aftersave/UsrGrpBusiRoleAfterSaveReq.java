package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 用户组业务角色保存后的请求：mainIdSet 为保存的关系ID
 */
public class UsrGrpBusiRoleAfterSaveReq extends PermOperationReq {

}
