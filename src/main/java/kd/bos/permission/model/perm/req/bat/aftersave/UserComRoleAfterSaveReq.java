package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 用户通用角色保存后的请求：mainIdSet 为保存的分配ID
 */
public class UserComRoleAfterSaveReq extends PermOperationReq {

}
