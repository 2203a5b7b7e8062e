/*
 * Serializable answer with no setters saying which users an administrator governs: allUser means
 * every user, otherwise userIDs holds the list exactly as it was passed, possibly null.
 */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Users an administrator governs (all users, or the listed ones).
 */
public class UserScopeResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean allUser;
    private List<Long> userIDs;

    public UserScopeResult(boolean allUser, List<Long> userIDs) {
        this.allUser = allUser;
        this.userIDs = userIDs;
    }

    public boolean isAllUser() {
        return allUser;
    }

    public List<Long> getUserIDs() {
        return userIDs;
    }
}
