/*
 * Serializable result that bundles five lists about one user: funcPerms, disFuncPerms (also
 * UserFuncPerm), fieldPerms, and the NewDrPerm and NewDrPrPerm lists. The constructor sets all
 * five once, and the getters return the stored list instances, so a caller's change to a list is
 * seen by every holder of this object.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.UserFieldPerm;
import kd.bos.permission.model.perm.UserFuncPerm;

/**
 * All direct permissions of a user.
 */
public class GetUserAllPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFuncPerm> funcPerms;
    private List<UserFuncPerm> disFuncPerms;
    private List<UserFieldPerm> fieldPerms;
    private List<NewDrPerm> drPerms;
    private List<NewDrPrPerm> drPrPerms;

    /**
     * funcPerms and disFuncPerms share a type, so swapping these two arguments compiles but
     * silently exchanges the lists.
     */
    public GetUserAllPermResp(List<UserFuncPerm> funcPerms, List<UserFuncPerm> disFuncPerms, List<UserFieldPerm> fieldPerms, List<NewDrPerm> drPerms, List<NewDrPrPerm> drPrPerms) {
        this.funcPerms = funcPerms;
        this.disFuncPerms = disFuncPerms;
        this.fieldPerms = fieldPerms;
        this.drPerms = drPerms;
        this.drPrPerms = drPrPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }

    public List<UserFuncPerm> getDisFuncPerms() {
        return disFuncPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }

    public List<NewDrPerm> getDrPerms() {
        return drPerms;
    }

    public List<NewDrPrPerm> getDrPrPerms() {
        return drPrPerms;
    }
}
