package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 用户：id、工号、姓名
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fid;
    private String fnumber;
    private String ftruename;

    public User(Long fid, String fnumber, String ftruename) {
        this.fid = fid;
        this.fnumber = fnumber;
        this.ftruename = ftruename;
    }

    public Long getFid() {
        return fid;
    }
}
