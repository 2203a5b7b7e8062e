/*
 * Base class of the permission services, with empty hooks for save, delete and pre-save checks
 * that subclasses override, and shared helpers. wrapFaildMsg records an import error under both
 * the row number and the business key. checkPerm throws a KDBizException when the calling user
 * lacks a permission item on a form. commonValidate throws when the request is null.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.PermCheckReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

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

    /**
     * 导入校验失败时，按行号、按业务唯一键记录错误信息
     */
    protected void wrapFaildMsg(int lineNum, String busiUniqueStr, Map<Integer, List<String>> failedErrorMap,
                                Map<String, List<String>> numFailedErrorMap, String msg) {
        // Each message goes into both maps, so errors can be reported per imported row or per
        // business key. computeIfAbsent creates a list on first use, so several messages for one
        // row or key are kept in the order they were added.
        failedErrorMap.computeIfAbsent(lineNum, k -> new ArrayList<>(2)).add(msg);
        numFailedErrorMap.computeIfAbsent(busiUniqueStr, k -> new ArrayList<>(2)).add(msg);
    }

    /**
     * 导入保存前校验的扩展点
     */
    protected void beforeSaveCheckExt(PermBeforeSaveCheckReq req) {
    }

    /**
     * 保存的扩展点
     */
    protected void saveExt(PermOperationReq req) {
    }

    /**
     * 删除前校验的扩展点
     */
    protected void beforeDelCheckExt(PermCheckReq req) {
    }

    /**
     * 删除的扩展点
     */
    protected void delExt(PermOperationReq req) {
    }

    /**
     * The current user must hold the permission item on the form.
     */
    protected void checkPerm(String formNumber, String permItemId, Object req) {
        // The user is the one in the current RequestContext, so the check concerns whoever made
        // the call.
        long currUserId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.checkPermission(currUserId, formNumber, permItemId)) {
            // The form number fills the %s of the localized message. Throwing stops the calling
            // operation.
            throw new KDBizException(ResManager.loadKDString("当前用户没有“%s”的权限。",
                    "CommonService_0", "bos-mservice-permission", formNumber));
        }
    }

    /**
     * A request must be given; the request beans carry no further constraints for the groups.
     */
    protected void commonValidate(Object req, Class<?>... groups) {
        // Only null is rejected. The validation groups are not read, so any non-null request
        // passes.
        if (null == req) {
            throw new KDBizException(ResManager.loadKDString("请求参数不能为空。",
                    "CommonService_1", "bos-mservice-permission"));
        }
    }
}
