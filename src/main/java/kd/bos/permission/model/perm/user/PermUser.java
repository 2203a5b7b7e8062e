/*
 * Serializable, read-only record of a user's id, number and name, all set once by the constructor.
 * It overrides neither equals nor hashCode, so a set of PermUser, such as the one in
 * GetHasPermUserResp, compares entries by identity.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;

/**
 * 用户
 */
public class PermUser implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private Long id;
    /** 工号 */
    private String userNumber;
    /** 姓名 */
    private String userName;

    public PermUser(Long id, String userNumber, String userName) {
        this.id = id;
        this.userNumber = userNumber;
        this.userName = userName;
    }

    public Long getId() {
        return id;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public String getUserName() {
        return userName;
    }
}
