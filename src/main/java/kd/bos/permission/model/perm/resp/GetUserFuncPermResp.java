/*
 * Serializable response carrying one list of UserFuncPerm, fixed at construction and returned as
 * the same instance by its only getter.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFuncPerm;

/**
 * Direct function permissions of a user.
 */
public class GetUserFuncPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFuncPerm> funcPerms;

    public GetUserFuncPermResp(List<UserFuncPerm> funcPerms) {
        this.funcPerms = funcPerms;
    }

    public List<UserFuncPerm> getFuncPerms() {
        return funcPerms;
    }
}
