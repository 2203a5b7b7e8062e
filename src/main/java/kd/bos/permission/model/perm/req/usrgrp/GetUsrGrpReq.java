/*
 * Serializable filter over user groups, made of three independent sets that start null and are
 * stored by reference.
 */
package kd.bos.permission.model.perm.req.usrgrp;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户组查询条件：用户组分类、用户组ID、是否设置了用户同步规则
 */
public class GetUsrGrpReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<Long> stdIdSet;
    /**
     * Typed Set<Object>, unlike the Long stdIdSet, so ids of mixed types can go in and a reader
     * must convert each one.
     */
    private Set<Object> grpIdSet;
    private Set<String> setedRuleFlagSet;

    public Set<Long> getStdIdSet() {
        return stdIdSet;
    }

    public void setStdIdSet(Set<Long> stdIdSet) {
        this.stdIdSet = stdIdSet;
    }

    public Set<Object> getGrpIdSet() {
        return grpIdSet;
    }

    public void setGrpIdSet(Set<Object> grpIdSet) {
        this.grpIdSet = grpIdSet;
    }

    public Set<String> getSetedRuleFlagSet() {
        return setedRuleFlagSet;
    }

    public void setSetedRuleFlagSet(Set<String> setedRuleFlagSet) {
        this.setedRuleFlagSet = setedRuleFlagSet;
    }
}
