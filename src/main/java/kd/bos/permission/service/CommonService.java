package kd.bos.permission.service;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 权限服务基类：提供保存、删除钩子之后的扩展点
 */
public class CommonService {

    /**
     * 保存后处理的扩展点，子类在自身处理完成后调用
     */
    protected void afterMainEntitySaveExt(PermOperationReq req) {
    }

    /**
     * 删除后处理的扩展点，子类在自身处理完成后调用
     */
    protected void afterDelExt(PermOperationReq req) {
    }
}
