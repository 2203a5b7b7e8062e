package kd.bos.permission.api.ext;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/**
 * 权限表单保存、删除操作的扩展钩子，由平台在操作前后调用
 */
public interface IPermExt {

    // step 6: user handover

    /**
     * 保存前的预检查；默认通过
     */
    default PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        return new PermCheckResp(true, null, null, null);
    }

    /**
     * 主实体保存后的后续处理
     */
    PermResult afterMainEntitySave(PermOperationReq req);

    /**
     * 删除后的后续处理
     */
    PermResult afterDel(PermOperationReq req);
}
