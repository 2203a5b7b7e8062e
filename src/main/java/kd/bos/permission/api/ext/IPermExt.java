/*
 * Extension hook for the permission form's save and delete operations. Implementors must supply
 * afterMainEntitySave and afterDel, while the import check, save, delete check and delete steps
 * default to passing or doing nothing.
 */
package kd.bos.permission.api.ext;

import java.util.HashMap;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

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

    /**
     * 导入保存前校验，默认全部通过
     */
    default PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A passing response with three empty maps, each sized for one entry; every call builds a
        // new object.
        return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
    }

    /**
     * 保存，默认不做处理
     */
    default PermResult save(PermOperationReq req) {
        return PermResult.ok();
    }

    /**
     * 删除前校验，默认通过
     */
    default PermCheckResp beforeDelCheck(PermCheckReq req) {
        return new PermCheckResp(true, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
    }

    /**
     * 删除，默认不做处理
     */
    default PermResult del(PermOperationReq req) {
        return PermResult.ok();
    }
}
