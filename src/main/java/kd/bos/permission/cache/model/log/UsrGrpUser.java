/*
 * Value for one membership of a user in a user group, with its source type, used as a set element.
 * Equality and hash code cover all three fields, so rows matching in group, user and source type
 * count as one. A no-argument constructor with setters sits alongside the full constructor.
 */
package kd.bos.permission.cache.model.log;

import java.io.Serializable;
import java.util.Objects;

/**
 * 用户组与用户的一条关系（用户组、用户、来源类型），用于权限日志的差异内容
 */
public class UsrGrpUser implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long usrGrpId;
    private Long userId;
    private String fromType;

    public UsrGrpUser() {
    }

    public UsrGrpUser(Long usrGrpId, Long userId, String fromType) {
        this.usrGrpId = usrGrpId;
        this.userId = userId;
        this.fromType = fromType;
    }

    public Long getUsrGrpId() {
        return usrGrpId;
    }

    public void setUsrGrpId(Long usrGrpId) {
        this.usrGrpId = usrGrpId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getFromType() {
        return fromType;
    }

    public void setFromType(String fromType) {
        this.fromType = fromType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UsrGrpUser)) {
            return false;
        }
        UsrGrpUser other = (UsrGrpUser) o;
        // Objects.equals lets a null field equal another null, and the instanceof check also
        // admits subclasses.
        return Objects.equals(usrGrpId, other.usrGrpId) && Objects.equals(userId, other.userId)
                && Objects.equals(fromType, other.fromType);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, keeping the two consistent for HashSet.
        return Objects.hash(usrGrpId, userId, fromType);
    }

    @Override
    public String toString() {
        return "UsrGrpUser{usrGrpId=" + usrGrpId + ", userId=" + userId + ", fromType=" + fromType + "}";
    }
}
