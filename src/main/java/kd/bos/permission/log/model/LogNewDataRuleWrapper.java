/*
 * Serializable holder for the set of "appId|entityNumber" keys that PermRoleLogHelper collects
 * from a role's data rules.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Set;

/**
 * 角色数据规则的日志包装：涉及的“应用ID|实体编码”
 */
public class LogNewDataRuleWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应用ID|实体编码 */
    private Set<String> newDRAppEntitySet;

    /**
     * Keeps the given set reference, so later changes to that set show through the getter.
     */
    public LogNewDataRuleWrapper(Set<String> newDRAppEntitySet) {
        this.newDRAppEntitySet = newDRAppEntitySet;
    }

    public Set<String> getNewDRAppEntitySet() {
        return newDRAppEntitySet;
    }
}
