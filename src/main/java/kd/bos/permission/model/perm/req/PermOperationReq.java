package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * 权限表单保存、删除钩子的请求：操作涉及的主实体ID及调用方附带的参数
 */
public class PermOperationReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 主实体ID */
    private Set<String> mainIdSet;
    /** 调用方附带的参数，如操作前的数据快照 */
    private Map<String, Object> customParamMap;

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Map<String, Object> getCustomParamMap() {
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }

    // step 6: user handover

    /** 权限日志公用参数；为空时不记日志 */
    private PermLogReq permLogReq;

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
