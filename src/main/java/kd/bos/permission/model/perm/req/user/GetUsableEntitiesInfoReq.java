/*
 * Serializable query input holding a user id, model-type and cloud id sets, and a flag. The
 * three-argument constructor leaves the flag false, so a caller who wants it true must call its
 * setter after construction.
 */
package kd.bos.permission.model.perm.req.user;

import java.io.Serializable;
import java.util.Set;

/**
 * Request for the entities a user may open.
 */
public class GetUsableEntitiesInfoReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;
    private Set<String> modelTypeSet;
    private Set<String> cloudIdSet;
    /**
     * Primitive, so it defaults to false and is never null.
     */
    private boolean needReturnNoPermCtrlEnt;

    /**
     * Leaves all reference fields null and the flag false.
     */
    public GetUsableEntitiesInfoReq() {
    }

    /**
     * Both sets are stored by reference, not copied.
     */
    public GetUsableEntitiesInfoReq(Long userId, Set<String> modelTypeSet, Set<String> cloudIdSet) {
        this.userId = userId;
        this.modelTypeSet = modelTypeSet;
        this.cloudIdSet = cloudIdSet;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Set<String> getModelTypeSet() {
        return modelTypeSet;
    }

    public void setModelTypeSet(Set<String> modelTypeSet) {
        this.modelTypeSet = modelTypeSet;
    }

    public Set<String> getCloudIdSet() {
        return cloudIdSet;
    }

    public void setCloudIdSet(Set<String> cloudIdSet) {
        this.cloudIdSet = cloudIdSet;
    }

    public boolean isNeedReturnNoPermCtrlEnt() {
        return needReturnNoPermCtrlEnt;
    }

    public void setNeedReturnNoPermCtrlEnt(boolean needReturnNoPermCtrlEnt) {
        this.needReturnNoPermCtrlEnt = needReturnNoPermCtrlEnt;
    }
}
