/*
 * Serializable holder of three lookup filters for user group rules. Each filter is filled through
 * its setter and returned as the same set instance, with no copy made.
 */
package kd.bos.permission.model.perm.req.usrgrprule;

import java.io.Serializable;
import java.util.Set;

/**
 * 用户同步规则查询条件：规则ID、用户组ID、源实体编码
 */
public class GetUsrGrpRuleReq implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Rule ids are Strings while group ids are Longs. Each field stays null until its setter runs.
     */
    private Set<String> mainIdSet;
    private Set<Long> usrGrpIdSet;
    private Set<String> sourceEntNumSet;

    public Set<String> getMainIdSet() {
        return mainIdSet;
    }

    public void setMainIdSet(Set<String> mainIdSet) {
        this.mainIdSet = mainIdSet;
    }

    public Set<Long> getUsrGrpIdSet() {
        return usrGrpIdSet;
    }

    public void setUsrGrpIdSet(Set<Long> usrGrpIdSet) {
        this.usrGrpIdSet = usrGrpIdSet;
    }

    public Set<String> getSourceEntNumSet() {
        return sourceEntNumSet;
    }

    public void setSourceEntNumSet(Set<String> sourceEntNumSet) {
        this.sourceEntNumSet = sourceEntNumSet;
    }
}
