/*
 * Serializable query filter for permission control types, matching by sets of ids, codes, names
 * and dimension types plus an enabled flag. It can be built empty and filled through setters, or
 * filled in one call through the all-arguments constructor.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;
import java.util.Set;

/**
 * 权限控制类型查询条件，为空的条件不过滤
 */
public class PermCtrlTypeReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /** ID */
    private Set<Long> idSet;
    /** 编码（大类） */
    private Set<String> numberSet;
    /** 名称 */
    private Set<String> nameSet;
    /** 隔离维度类型（实体编码） */
    private Set<String> dimTypeSet;
    /** 是否启用 */
    private Boolean enable;

    public PermCtrlTypeReq() {
    }

    /**
     * Stores each set by reference without copying, so later changes to a caller's set show
     * through this request; no argument is checked for null.
     */
    public PermCtrlTypeReq(Set<Long> idSet, Set<String> numberSet, Set<String> nameSet, Set<String> dimTypeSet, Boolean enable) {
        this.idSet = idSet;
        this.numberSet = numberSet;
        this.nameSet = nameSet;
        this.dimTypeSet = dimTypeSet;
        this.enable = enable;
    }

    public Set<Long> getIdSet() {
        return idSet;
    }

    public void setIdSet(Set<Long> idSet) {
        this.idSet = idSet;
    }

    public Set<String> getNumberSet() {
        return numberSet;
    }

    public void setNumberSet(Set<String> numberSet) {
        this.numberSet = numberSet;
    }

    public Set<String> getNameSet() {
        return nameSet;
    }

    public void setNameSet(Set<String> nameSet) {
        this.nameSet = nameSet;
    }

    public Set<String> getDimTypeSet() {
        return dimTypeSet;
    }

    public void setDimTypeSet(Set<String> dimTypeSet) {
        this.dimTypeSet = dimTypeSet;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }
}
