/*
 * A business role's id and number, set only by the constructor and fixed after that, since there
 * are no setters; the id is a Long, while ComRole uses a String.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 业务角色
 */
public class BusiRole implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private Long id;
    /** 编码 */
    private String number;

    public BusiRole(Long id, String number) {
        this.id = id;
        this.number = number;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }
}
