/*
 * Serializable request changing user-to-group memberships in bulk, keyed by user id with the set
 * of group ids per user. One assignment mode, one source type and one reason apply to every entry
 * in the map. It is the user-keyed counterpart of UserGroupAssignUserReq, which is keyed by group.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * 用户的用户组关系变更请求：用户ID及其用户组ID、操作模式、用户来源类型、操作原因
 */
public class UserAssignUserGroupReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Map keys are unique, so each user id appears once with all its group ids in one set; the map
     * is kept by reference.
     */
    private Map<Long, Set<Long>> userIdAndGroupIdsMap;
    private AssignModEnum mode;
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private String reason;

    public Map<Long, Set<Long>> getUserIdAndGroupIdsMap() {
        return userIdAndGroupIdsMap;
    }

    public void setUserIdAndGroupIdsMap(Map<Long, Set<Long>> userIdAndGroupIdsMap) {
        this.userIdAndGroupIdsMap = userIdAndGroupIdsMap;
    }

    public AssignModEnum getMode() {
        return mode;
    }

    public void setMode(AssignModEnum mode) {
        this.mode = mode;
    }

    public GrpUsrFromTypeEnum getGrpUsrFromTypeEnum() {
        return grpUsrFromTypeEnum;
    }

    public void setGrpUsrFromTypeEnum(GrpUsrFromTypeEnum grpUsrFromTypeEnum) {
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
