/*
 * Holds one rule group's scan parameters for IPermSodService.execute: plan and group ids, the
 * entity type, per-source-type QFilters and resolved id sets, and the rules to scan. The maps and
 * set are mutable and are filled through their getters.
 */
package kd.bos.permission.api.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * SoD扫描方案中一个规则分类的扫描参数
 */
public class PermSodPlan {

    private long planId;
    private Long groupId;
    private String entityType;
    /**
     * 来源类型的过滤条件（用户、角色、业务角色）
     */
    private Map<PermSodSourceType, QFilter> filters = new HashMap<>(8);
    /**
     * 来源类型的过滤结果ID；值为null表示不限制
     */
    private Map<PermSodSourceType, Set<Object>> pkFilters = new HashMap<>(8);
    /**
     * PermSodRule does not override equals or hashCode, so this set drops a rule only when the
     * same instance is added twice.
     */
    private Set<PermSodRule> rules = new HashSet<>(16);

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Map<PermSodSourceType, QFilter> getFilters() {
        return filters;
    }

    public Map<PermSodSourceType, Set<Object>> getPkFilters() {
        return pkFilters;
    }

    /**
     * Returns null both for an unrestricted source type and for one never put, so use
     * getPkFilters().containsKey to tell them apart.
     */
    public Set<Object> getPkFilter(PermSodSourceType sourceType) {
        return pkFilters.get(sourceType);
    }

    public Set<PermSodRule> getRules() {
        return rules;
    }
}
