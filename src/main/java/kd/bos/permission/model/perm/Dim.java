/*
 * A dimension object's id and number, fixed by the constructor with no setters; the id is a Long,
 * the same type as the dimId fields in the log models.
 */
package kd.bos.permission.model.perm;

import java.io.Serializable;

/**
 * 隔离维度对象
 */
public class Dim implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private Long dimId;
    /** 编码 */
    private String dimNumber;

    public Dim(Long dimId, String dimNumber) {
        this.dimId = dimId;
        this.dimNumber = dimNumber;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }
}
