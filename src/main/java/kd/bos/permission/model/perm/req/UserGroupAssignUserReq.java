/*
 * Serializable request changing group memberships in bulk, keyed by group id with the set of user
 * ids per group, under one assignment mode, one user source type and one reason shared by all
 * entries. Besides the empty constructor used with setters, it offers an all-arguments
 * constructor, which its user-keyed counterpart lacks.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;

/**
 * 用户组分配用户请求：用户组ID及其用户ID、操作模式、用户来源类型、操作原因
 */
public class UserGroupAssignUserReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Map keys are unique, so each group id appears once with all its user ids in one set.
     */
    private Map<Long, Set<Long>> groupIdAndUserIdsMap;
    private AssignModEnum mode;
    private GrpUsrFromTypeEnum grpUsrFromTypeEnum;
    private String reason;

    public UserGroupAssignUserReq() {
    }

    /**
     * Stores the map by reference without copying or null checks, so later edits to the caller's
     * map or its sets show through this request.
     */
    public UserGroupAssignUserReq(Map<Long, Set<Long>> groupIdAndUserIdsMap, AssignModEnum mode, GrpUsrFromTypeEnum grpUsrFromTypeEnum,
            String reason) {
        this.groupIdAndUserIdsMap = groupIdAndUserIdsMap;
        this.mode = mode;
        this.grpUsrFromTypeEnum = grpUsrFromTypeEnum;
        this.reason = reason;
    }

    public Map<Long, Set<Long>> getGroupIdAndUserIdsMap() {
        return groupIdAndUserIdsMap;
    }

    public void setGroupIdAndUserIdsMap(Map<Long, Set<Long>> groupIdAndUserIdsMap) {
        this.groupIdAndUserIdsMap = groupIdAndUserIdsMap;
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
