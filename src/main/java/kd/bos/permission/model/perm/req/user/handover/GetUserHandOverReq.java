/*
 * Serializable filter for user hand-over records, made of six independent sets, including one for
 * creator ids. It is filled by the six-argument constructor or by the no-arg one plus setters, and
 * every set is stored by reference with no checks.
 */
package kd.bos.permission.model.perm.req.user.handover;

import java.io.Serializable;
import java.util.Set;

/**
 * 查询用户交接的条件：单据 id、交接人 id/工号、接收人 id/工号；为空的条件不过滤
 */
public class GetUserHandOverReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> mainIdSet;
    private Set<Long> fromUserIdSet;
    private Set<String> fromUserNumSet;
    private Set<Long> toUserIdSet;
    private Set<String> toUserNumSet;
    /**
     * Creator ids are Long, matching the other id sets, while the number sets hold String.
     */
    private Set<Long> creatorIdSet;

    /**
     * Leaves all six sets null.
     */
    public GetUserHandOverReq() {
    }

    /**
     * Set<String> and Set<Long> parameters alternate, so swapping two of the same type, e.g.
     * fromUserNumSet and toUserNumSet, still compiles and filters the wrong side.
     */
    public GetUserHandOverReq(Set<String> mainIdSet, Set<Long> fromUserIdSet, Set<String> fromUserNumSet,
                              Set<Long> toUserIdSet, Set<String> toUserNumSet, Set<Long> creatorIdSet) {
        this.mainIdSet = mainIdSet;
        this.fromUserIdSet = fromUserIdSet;
        this.fromUserNumSet = fromUserNumSet;
        this.toUserIdSet = toUserIdSet;
        this.toUserNumSet = toUserNumSet;
        this.creatorIdSet = creatorIdSet;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getFromUserIdSet() {
        return fromUserIdSet;
    }

    public void setFromUserIdSet(Set<Long> fromUserIdSet) {
        this.fromUserIdSet = fromUserIdSet;
    }

    public Set<String> getFromUserNumSet() {
        return fromUserNumSet;
    }

    public void setFromUserNumSet(Set<String> fromUserNumSet) {
        this.fromUserNumSet = fromUserNumSet;
    }

    public Set<Long> getToUserIdSet() {
        return toUserIdSet;
    }

    public void setToUserIdSet(Set<Long> toUserIdSet) {
        this.toUserIdSet = toUserIdSet;
    }

    public Set<String> getToUserNumSet() {
        return toUserNumSet;
    }

    public void setToUserNumSet(Set<String> toUserNumSet) {
        this.toUserNumSet = toUserNumSet;
    }

    public Set<Long> getCreatorIdSet() {
        return creatorIdSet;
    }

    public void setCreatorIdSet(Set<Long> creatorIdSet) {
        this.creatorIdSet = creatorIdSet;
    }
}
