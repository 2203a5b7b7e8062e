/*
 * Serializable request carrying only a user id, as a nullable Long, whose direct permissions are
 * asked for.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * Request for a user's direct permissions.
 */
public class UserDirectPermReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
