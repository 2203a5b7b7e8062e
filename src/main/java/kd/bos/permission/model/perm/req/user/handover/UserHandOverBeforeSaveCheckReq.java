/*
 * Input to the pre-save check of a user hand-over, extending PermBeforeSaveCheckReq with Object as
 * its type argument. It holds several from-users but one to-user, two flags, a precomputed id
 * range and extra QFilter conditions.
 */
package kd.bos.permission.model.perm.req.user.handover;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;

/**
 * 保存用户交接前的检查请求：交接人 id、接收人 id、交接人可选范围
 */
public class UserHandOverBeforeSaveCheckReq extends PermBeforeSaveCheckReq<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * An array, so the getter hands out the same array, and a caller's writes to its elements
     * change this request.
     */
    private String[] fromUser;
    /**
     * One String, while fromUser is an array, so a check covers many givers but only a single
     * receiver.
     */
    private String toUser;
    /** 是否限制交接人数量（最多 20 个） */
    private boolean fromUerLimit;
    /** 调用方是否已算好交接人可选范围 fromUserIdF7Range */
    private boolean hasCountFromUserF7Range;
    /**
     * Null until set; its Long ids differ in type from the String ids in fromUser, so comparing
     * them needs a conversion.
     */
    private Set<Long> fromUserIdF7Range;
    /** 交接人选择界面的附加过滤 */
    private List<QFilter> fromUserCustomFilterList;

    public String[] getFromUser() {
        return fromUser;
    }

    public void setFromUser(String[] fromUser) {
        this.fromUser = fromUser;
    }

    public String getToUser() {
        return toUser;
    }

    public void setToUser(String toUser) {
        this.toUser = toUser;
    }

    public boolean isFromUerLimit() {
        return fromUerLimit;
    }

    public void setFromUerLimit(boolean fromUerLimit) {
        this.fromUerLimit = fromUerLimit;
    }

    public boolean isHasCountFromUserF7Range() {
        return hasCountFromUserF7Range;
    }

    public void setHasCountFromUserF7Range(boolean hasCountFromUserF7Range) {
        this.hasCountFromUserF7Range = hasCountFromUserF7Range;
    }

    public Set<Long> getFromUserIdF7Range() {
        return fromUserIdF7Range;
    }

    public void setFromUserIdF7Range(Set<Long> fromUserIdF7Range) {
        this.fromUserIdF7Range = fromUserIdF7Range;
    }

    public List<QFilter> getFromUserCustomFilterList() {
        return fromUserCustomFilterList;
    }

    public void setFromUserCustomFilterList(List<QFilter> fromUserCustomFilterList) {
        this.fromUserCustomFilterList = fromUserCustomFilterList;
    }
}
