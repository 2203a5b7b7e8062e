/*
 * Mutable holder for one row of a direct-permission import, naming the user, the dimension object,
 * the application, the entity and the permission item by codes, with the operation type to apply.
 * Unlike the common-role import row it is not Serializable and carries no validity window. Every
 * property passes through plain accessors with no checks.
 */
package kd.bos.permission.model.perm.imp;

import kd.bos.permission.enums.OperationTypeEnum;

/**
 * One row of a direct-permission import.
 */
public class UserDirectPermImportBean {

    /**
     * Primitive int, so a row number never set reads as 0.
     */
    private int lineNum;
    private String number;
    private OperationTypeEnum operationTypeEnum;
    private String userNumber;
    private String dimType;
    private String dimNum;
    /**
     * The control-type code and the dimension type are kept as separate strings, as in the
     * common-role import row, and are not checked against each other.
     */
    private String dimTypeBig;
    /**
     * Nullable Boolean; unboxing a null value throws NullPointerException, so readers test for
     * null first.
     */
    private Boolean includeSub;
    private String appNumber;
    private String entityNumber;
    /**
     * The permission item is held both as a number and as an id, both strings; nothing here keeps
     * the two consistent, so a row may carry either or both.
     */
    private String permItemNumber;
    private String permItemId;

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

    public OperationTypeEnum getOperationTypeEnum() {
        return operationTypeEnum;
    }

    public void setOperationTypeEnum(OperationTypeEnum operationTypeEnum) {
        this.operationTypeEnum = operationTypeEnum;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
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

    public String getDimTypeBig() {
        return dimTypeBig;
    }

    public void setDimTypeBig(String dimTypeBig) {
        this.dimTypeBig = dimTypeBig;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getPermItemNumber() {
        return permItemNumber;
    }

    public void setPermItemNumber(String permItemNumber) {
        this.permItemNumber = permItemNumber;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
