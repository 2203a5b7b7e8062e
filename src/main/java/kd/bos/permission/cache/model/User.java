/*
 * Immutable user value of id, number and name. It has no equals or hashCode, so HashSets of User,
 * as filled in UserHelper, tell entries apart by identity.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 用户
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private Long fid;
    /** 工号 */
    private String fnumber;
    /** 姓名 */
    private String ftruename;

    public User(Long fid, String fnumber, String ftruename) {
        this.fid = fid;
        this.fnumber = fnumber;
        this.ftruename = ftruename;
    }

    public Long getFid() {
        return fid;
    }

    public String getFnumber() {
        return fnumber;
    }

    public String getFtruename() {
        return ftruename;
    }
}
