/*
 * Serializable answer of which Dim objects an administrator governs: a flag for all objects plus
 * an explicit set, both fixed by the constructor.
 */
package kd.bos.permission.model.perm.resp.permctrltype;

import java.io.Serializable;
import java.util.Set;

import kd.bos.permission.model.perm.Dim;

/**
 * 管理员可管辖的权限控制对象
 */
public class GetHasPermPermCtrlObjResp implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 是否管辖全部对象 */
    private boolean hasAllDimPerm;
    /** 管辖的对象 */
    private Set<Dim> hasPermDimSet;

    /**
     * getAdminChargeOrgAndBizUnit iterates the set without a null check, even when the flag is
     * true.
     */
    public GetHasPermPermCtrlObjResp(boolean hasAllDimPerm, Set<Dim> hasPermDimSet) {
        this.hasAllDimPerm = hasAllDimPerm;
        this.hasPermDimSet = hasPermDimSet;
    }

    public boolean isHasAllDimPerm() {
        return hasAllDimPerm;
    }

    public Set<Dim> getHasPermDimSet() {
        return hasPermDimSet;
    }
}
