package kd.bos.permission.api.ext;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 权限表单保存、删除操作的扩展钩子，由平台在操作前后调用
 */
public interface IPermExt {

    /**
     * 主实体保存后的后续处理
     */
    PermResult afterMainEntitySave(PermOperationReq req);

    /**
     * 删除后的后续处理
     */
    PermResult afterDel(PermOperationReq req);
}
