/*
 * Carries one string snapshot of the hand-overs as they were before a delete, on top of what
 * PermOperationReq holds.
 */
package kd.bos.permission.model.perm.req.user.handover;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * 用户交接删除后处理的请求：带删除前的交接快照（压缩后的 JSON）
 */
public class UserHandOverAfterDelReq extends PermOperationReq {

    /**
     * Changing it makes instances serialized with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** 删除前的交接集合，StrUtil.compress 压缩的 JSON；为空时视为删除前没有交接 */
    private String preDataMapStr;

    public String getPreDataMapStr() {
        return preDataMapStr;
    }

    public void setPreDataMapStr(String preDataMapStr) {
        this.preDataMapStr = preDataMapStr;
    }
}
