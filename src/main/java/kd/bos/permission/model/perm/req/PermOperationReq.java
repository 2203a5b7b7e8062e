/*
 * Request handed to hooks around saving or deleting on a permission form, bundling the main entity
 * ids involved, the operation key, the current form code, the entities to save with their operate
 * options, free-form caller parameters and the permission-log parameters. UserComRoleAfterDelReq
 * extends it with the assignments removed by a delete. Every accessor stores or returns the
 * reference as given.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 权限表单保存、删除钩子的请求：操作涉及的主实体ID及调用方附带的参数
 */
public class PermOperationReq implements Serializable {

    /**
     * No field is transient, so serializing this request also serializes the entity array, the
     * option and the nested PermLogReq.
     */
    private static final long serialVersionUID = 1L;

    /** 主实体ID */
    private Set<String> mainIdSet;
    /** 调用方附带的参数，如操作前的数据快照 */
    private Map<String, Object> customParamMap;
    /** 操作编码，如 save、delete */
    private String operationKey;
    /** 当前表单（实体）编码 */
    private String curFormNum;
    /** 待保存的数据 */
    private DynamicObject[] dataEntities;
    /** 操作选项 */
    private OperateOption option;
    /** 权限日志参数 */
    private PermLogReq permLogReq;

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

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getCurFormNum() {
        return curFormNum;
    }

    public void setCurFormNum(String curFormNum) {
        this.curFormNum = curFormNum;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }

    public void setPermLogReq(PermLogReq permLogReq) {
        this.permLogReq = permLogReq;
    }
}
