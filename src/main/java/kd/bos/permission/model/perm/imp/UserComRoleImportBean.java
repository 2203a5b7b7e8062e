/*
 * Serializable holder for one row of a user common-role import, naming the role, the permission
 * control type, the dimension object and the user by codes rather than ids, plus a validity
 * window, a sub-organization flag and the operation type to apply. No method here checks the
 * codes, the dates or that the start comes before the end; values pass through the accessors
 * unchanged.
 */
package kd.bos.permission.model.perm.imp;

import java.io.Serializable;
import java.util.Date;

import kd.bos.permission.enums.OperationTypeEnum;

/**
 * 导入“用户通用角色”的一行
 */
public class UserComRoleImportBean implements Serializable {

    /**
     * A fixed serial version keeps serialized rows readable across builds as long as the fields
     * stay compatible; change it only together with an incompatible field change.
     */
    private static final long serialVersionUID = 1L;

    /** 行号 */
    private int lineNum;
    /** 业务唯一键 */
    private String number;
    /** 通用角色编码 */
    private String roleNum;
    /** 权限控制类型编码 */
    private String dimTypeBig;
    /** 隔离维度类型 */
    private String dimType;
    /** 权限控制对象编码 */
    private String dimNum;
    /** 用户工号 */
    private String userNumber;
    /** 有效期开始 */
    private Date startTime;
    /** 有效期结束 */
    private Date endTime;
    /** 分配组织及下级 */
    private Boolean includeSub;
    /** 操作类型 */
    private OperationTypeEnum operationTypeEnum;

    public int getLineNum() {
        return lineNum;
    }

    public void setLineNum(int lineNum) {
        this.lineNum = lineNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRoleNum() {
        return roleNum;
    }

    public void setRoleNum(String roleNum) {
        this.roleNum = roleNum;
    }

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public String getDimNum() {
        return dimNum;
    }

    public void setDimNum(String dimNum) {
        this.dimNum = dimNum;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }
}
