/*
 * A permission control type's number, name and dimension type; the constructor sets all three, and
 * nothing in the class changes them afterwards, since it has no setters.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 权限控制类型：编码（大类）、名称、隔离维度类型（实体编码）
 */
public class PermCtrlType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 编码 */
    private String number;
    /** 名称 */
    private String name;
    /** 隔离维度类型 */
    private String dimType;

    public PermCtrlType(String number, String name, String dimType) {
        this.number = number;
        this.name = name;
        this.dimType = dimType;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDimType() {
        return dimType;
    }
}
