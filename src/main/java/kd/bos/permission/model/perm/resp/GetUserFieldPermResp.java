/*
 * Serializable response carrying one list of UserFieldPerm set by the constructor. It has no
 * setter, and the getter returns the stored list itself.
 */
package kd.bos.permission.model.perm.resp;

import java.io.Serializable;
import java.util.List;

import kd.bos.permission.model.perm.UserFieldPerm;

/**
 * Direct field rules of a user.
 */
public class GetUserFieldPermResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<UserFieldPerm> fieldPerms;

    public GetUserFieldPermResp(List<UserFieldPerm> fieldPerms) {
        this.fieldPerms = fieldPerms;
    }

    public List<UserFieldPerm> getFieldPerms() {
        return fieldPerms;
    }
}
