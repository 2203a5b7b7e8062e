/*
 * Mutable, serializable pair of a user group id and name, both null until set. No equals is
 * overridden, so two instances with the same id are distinct.
 */
package kd.bos.permission.model.perm.usrgrp;

import java.io.Serializable;

/**
 * 用户组
 */
public class UsrGrp implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userGroupId;
    private String userGroupName;

    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    public String getUserGroupName() {
        return userGroupName;
    }

    public void setUserGroupName(String userGroupName) {
        this.userGroupName = userGroupName;
    }
}
