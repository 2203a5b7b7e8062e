/*
 * The app id and entity number of one data rule, fixed by the constructor; PermRoleLogHelper joins
 * the two as appId + "|" + entityNumber to build its log keys.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 角色数据规则（新模型）：应用、实体
 */
public class NewDrPerm implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用ID */
    private String appId;
    /** 实体编码 */
    private String entityNumber;

    public NewDrPerm(String appId, String entityNumber) {
        this.appId = appId;
        this.entityNumber = entityNumber;
    }

    public String getAppId() {
        return appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
