/*
 * Serializable record of a hand-over from one user to another. It holds the ids, numbers and names
 * of both sides plus creator id and creation time, all set through setters. equals and hashCode
 * use only the pair fromUserId and toUserId and ignore names, numbers, creator and time. Two
 * records for the same pair therefore collapse into one entry in a HashSet or as HashMap keys.
 */
package kd.bos.permission.model.perm.user;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * 用户交接：交接人（from）交给接收人（to）。
 * 同一对交接人、接收人视为同一交接，保存、删除前后的快照按此比较
 */
public class UserHandOver implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long fromUserId;
    private String fromUserNum;
    private String fromUserName;
    private Long toUserId;
    private String toUserNum;
    private String toUserName;
    private String creatorId;
    private Date createTime;

    public Long getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Long fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getFromUserNum() {
        return fromUserNum;
    }

    public void setFromUserNum(String fromUserNum) {
        this.fromUserNum = fromUserNum;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public Long getToUserId() {
        return toUserId;
    }

    public void setToUserId(Long toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserNum() {
        return toUserNum;
    }

    public void setToUserNum(String toUserNum) {
        this.toUserNum = toUserNum;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof rejects null and admits subclasses, so equals(null) returns false with no
        // separate check.
        if (!(o instanceof UserHandOver)) {
            return false;
        }
        UserHandOver that = (UserHandOver) o;
        // Objects.equals treats two null ids as equal. For example, from 1 to 2 equals another
        // from 1 to 2 whatever the names, but not from 2 to 1.
        return Objects.equals(fromUserId, that.fromUserId) && Objects.equals(toUserId, that.toUserId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fromUserId, toUserId);
    }
}
