/*
 * Holds, per user id, five kinds of direct permission added by a save: function dims,
 * field-permission dims, field-permission schemes, UserDrDim entries and UserDrPrDim entries, on
 * top of what PermOperationReq holds. Each map is independent and starts null. Each has its own
 * getter and setter pair, with no copying or checks, so a reader must handle a kind that was never
 * set.
 */
package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;

import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserDrDim;
import kd.bos.permission.model.perm.user.UserDrPrDim;
import kd.bos.permission.model.perm.user.UserFieldPermDim;
import kd.bos.permission.model.perm.user.UserFuncDim;

/**
 * Direct permissions added by a save of the direct-permission form, by user.
 */
public class UserDirectPermAfterSaveReq extends PermOperationReq {

    /**
     * The outer key is the user id and the set holds that user's added entries, so a user with
     * nothing of this kind can simply be absent.
     */
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;
    private Map<Long, Set<UserFieldPermDim>> addUFPDMap;
    private Map<Long, Set<UserFieldPermScheme>> addUFPSMap;
    private Map<Long, Set<UserDrDim>> addUDRMap;
    private Map<Long, Set<UserDrPrDim>> addUDRPRMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    /**
     * Keeps the caller's map itself, so later changes to it show through here.
     */
    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }

    public Map<Long, Set<UserFieldPermDim>> getAddUFPDMap() {
        return addUFPDMap;
    }

    public void setAddUFPDMap(Map<Long, Set<UserFieldPermDim>> addUFPDMap) {
        this.addUFPDMap = addUFPDMap;
    }

    public Map<Long, Set<UserFieldPermScheme>> getAddUFPSMap() {
        return addUFPSMap;
    }

    public void setAddUFPSMap(Map<Long, Set<UserFieldPermScheme>> addUFPSMap) {
        this.addUFPSMap = addUFPSMap;
    }

    public Map<Long, Set<UserDrDim>> getAddUDRMap() {
        return addUDRMap;
    }

    public void setAddUDRMap(Map<Long, Set<UserDrDim>> addUDRMap) {
        this.addUDRMap = addUDRMap;
    }

    public Map<Long, Set<UserDrPrDim>> getAddUDRPRMap() {
        return addUDRPRMap;
    }

    public void setAddUDRPRMap(Map<Long, Set<UserDrPrDim>> addUDRPRMap) {
        this.addUDRPRMap = addUDRPRMap;
    }
}
