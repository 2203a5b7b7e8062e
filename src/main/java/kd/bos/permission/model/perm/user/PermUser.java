package kd.bos.permission.model.perm.user;

import java.io.Serializable;

/**
 * 用户：id、工号、姓名
 */
public class PermUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private String userNumber;
    private String userName;

    public PermUser(Long userId, String userNumber, String userName) {
        this.userId = userId;
        this.userNumber = userNumber;
        this.userName = userName;
    }

    public String getUserNumber() {
        return userNumber;
    }
}
