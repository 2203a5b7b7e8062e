/*
 * Query criteria for stored direct function-permission rows: a returnType plus eleven filters over
 * row ids, users, apps, entities, permission items and dimensions. It is filled either with the
 * twelve-argument constructor or with the no-arg one plus setters. The fields are independent,
 * start null, and are stored by reference with no checks.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.Map;
import java.util.Set;

/**
 * Criteria of stored direct function-permission rows; returnType 1 keys the result by content, 2 by row id.
 */
public class GetUserFuncDimReq {

    /**
     * Boxed Integer, so it may be null; code that switches on it must handle null before unboxing.
     */
    private Integer returnType;
    private Set<String> mainIdSet;
    private Set<Long> userIdSet;
    private Set<String> userNumberSet;
    private Set<String> appIdSet;
    private Set<String> appNumSet;
    private Set<String> entNumSet;
    private Set<String> permItemIdSet;
    private Set<String> permItemNumSet;
    private Set<String> dimTypeSet;
    private Set<Long> dimIdSet;
    /**
     * Unlike the flat dimTypeSet and dimIdSet, this pairs each key with its own set, so values can
     * be grouped per key.
     */
    private Map<String, Set<String>> dimTypeDimNumSetMap;

    /**
     * Leaves every field null, returnType included, until the setters run.
     */
    public GetUserFuncDimReq() {
    }

    /**
     * Eight of the twelve parameters are Set<String>, so passing two of them in swapped order
     * still compiles and silently filters on the wrong field; match the argument order to the
     * field list.
     */
    public GetUserFuncDimReq(Integer returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumberSet, Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet, Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.returnType = returnType;
        this.mainIdSet = mainIdSet;
        this.userIdSet = userIdSet;
        this.userNumberSet = userNumberSet;
        this.appIdSet = appIdSet;
        this.appNumSet = appNumSet;
        this.entNumSet = entNumSet;
        this.permItemIdSet = permItemIdSet;
        this.permItemNumSet = permItemNumSet;
        this.dimTypeSet = dimTypeSet;
        this.dimIdSet = dimIdSet;
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    /**
     * Returns the boxed value as stored, or null if it was never set.
     */
    public Integer getReturnType() {
        return returnType;
    }

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    public Set<String> getUserNumberSet() {
        return userNumberSet;
    }

    public void setUserNumberSet(Set<String> userNumberSet) {
        this.userNumberSet = userNumberSet;
    }

    public Set<String> getAppIdSet() {
        return appIdSet;
    }

    public void setAppIdSet(Set<String> appIdSet) {
        this.appIdSet = appIdSet;
    }

    public Set<String> getAppNumSet() {
        return appNumSet;
    }

    public void setAppNumSet(Set<String> appNumSet) {
        this.appNumSet = appNumSet;
    }

    public Set<String> getEntNumSet() {
        return entNumSet;
    }

    public void setEntNumSet(Set<String> entNumSet) {
        this.entNumSet = entNumSet;
    }

    public Set<String> getPermItemIdSet() {
        return permItemIdSet;
    }

    public void setPermItemIdSet(Set<String> permItemIdSet) {
        this.permItemIdSet = permItemIdSet;
    }

    public Set<String> getPermItemNumSet() {
        return permItemNumSet;
    }

    public void setPermItemNumSet(Set<String> permItemNumSet) {
        this.permItemNumSet = permItemNumSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Set<Long> getDimIdSet() {
        return dimIdSet;
    }

    public void setDimIdSet(Set<Long> dimIdSet) {
        this.dimIdSet = dimIdSet;
    }

    public Map<String, Set<String>> getDimTypeDimNumSetMap() {
        return dimTypeDimNumSetMap;
    }

    public void setDimTypeDimNumSetMap(Map<String, Set<String>> dimTypeDimNumSetMap) {
        this.dimTypeDimNumSetMap = dimTypeDimNumSetMap;
    }

    /**
     * Although it comes last, it works like the other setters and is the only way to set
     * returnType after the no-arg constructor.
     */
    public void setReturnType(Integer returnType) {
        this.returnType = returnType;
    }
}
