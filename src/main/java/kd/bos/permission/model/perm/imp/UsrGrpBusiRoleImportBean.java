/*
 * Serializable holder for one row of a user-group business-role import, naming the business role
 * and the user group by codes, with the operation type to apply and the source row number. Values
 * pass through the accessors unchanged and unchecked.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;

import kd.bos.permission.enums.OperationTypeEnum;

/**
 * 导入“用户组业务角色”的一行
 */
public class UsrGrpBusiRoleImportBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 行号 */
    private int lineNum;
    /** 业务角色编码 */
    private String busiRoleNum;
    /** 用户组编码 */
    private String usrGrpNumber;
    /** 操作类型 */
    private OperationTypeEnum operationTypeEnum;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getBusiRoleNum() {
        return busiRoleNum;
    }

    public void setBusiRoleNum(String busiRoleNum) {
        this.busiRoleNum = busiRoleNum;
    }

    public String getUsrGrpNumber() {
        return usrGrpNumber;
    }

    public void setUsrGrpNumber(String usrGrpNumber) {
        this.usrGrpNumber = usrGrpNumber;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }
}
