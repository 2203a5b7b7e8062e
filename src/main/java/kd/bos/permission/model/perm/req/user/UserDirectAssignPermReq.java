/*
 * Describes one user's change in one dimension type: a list of DimFuncPermReq entries to add and a
 * list to remove. Both lists start null and are stored as given, with no check on overlap or
 * duplicates between them.
 */
package kd.bos.permission.model.perm.req.user;

import java.util.List;

import kd.bos.permission.model.perm.req.DimFuncPermReq;

/**
 * Function permissions to add and remove for one user in one dimension type.
 */
public class UserDirectAssignPermReq {

    private Long userId;
    private String dimType;
    /**
     * Lists keep order and allow duplicates, unlike the sets used in the query requests.
     */
    private List<DimFuncPermReq> addList;
    private List<DimFuncPermReq> delList;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public List<DimFuncPermReq> getAddList() {
        return addList;
    }

    public void setAddList(List<DimFuncPermReq> addList) {
        this.addList = addList;
    }

    public List<DimFuncPermReq> getDelList() {
        return delList;
    }

    public void setDelList(List<DimFuncPermReq> delList) {
        this.delList = delList;
    }
}
