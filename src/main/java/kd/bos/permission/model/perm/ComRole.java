/*
 * A common role's id and number, fixed by the constructor, with no setters; the id is a String,
 * whereas BusiRole uses a Long.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 通用角色
 */
public class ComRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private String id;
    /** 编码 */
    private String number;

    public ComRole(String id, String number) {
        this.id = id;
        this.number = number;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
