/*
 * Holds the shared state for checking permission items under a plan: the current rule, the
 * reporter, two-way maps between primary keys and permission item keys, ID sets for clouds, apps,
 * entity types and permission items, and the user IDs to check. The getters return the live
 * collections, so callers fill and read them in place rather than through setters. Lookups by app,
 * entity and permission item go through the nested PermItem key, whose equality ignores the
 * primary key and the cloud.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.permission.api.sod.PermSodPlan;
import kd.bos.permission.api.sod.PermSodRule;

/**
 * 权限项构建与管理。
 */
public class PermSodPermItem {

    private IPermSodReporter reporter;

    private PermSodRule currentRule;

    private PermSodPlan plan;

    /**
     * Primary key to item, the reverse of permItemPkMap; both start empty and are filled only
     * through the returned maps.
     */
    private Map<Object, PermItem> pkPermItemMap = new HashMap<>();
    private Map<PermItem, Object> permItemPkMap = new HashMap<>();

    /**
     * These sets are exposed by reference through their getters and are never replaced, so all
     * callers see the same instances.
     */
    private Set<String> cloudIds = new HashSet<>();
    private Set<String> appIds = new HashSet<>();
    private Set<String> entityTypeIds = new HashSet<>();
    private Set<String> permItemIds = new HashSet<>();

    /**
     * Created with capacity 1,024 and filled only through getCheckUserIds.
     */
    private Set<Object> checkUserIds = new HashSet<>(1024);

    /**
     * Builds a key from the three parts and returns the mapped primary key, or null if that
     * combination was never registered.
     */
    protected Object getId(String appId, String entityId, String permItemId) {
        return permItemPkMap.get(new PermItem(appId, entityId, permItemId));
    }

    public IPermSodReporter getReporter() {
        return reporter;
    }

    public void setReporter(IPermSodReporter reporter) {
        this.reporter = reporter;
    }

    public PermSodPlan getPlan() {
        return plan;
    }

    public void setPlan(PermSodPlan plan) {
        this.plan = plan;
    }

    public PermSodRule getCurrentRule() {
        return currentRule;
    }

    public void setCurrentRule(PermSodRule currentRule) {
        this.currentRule = currentRule;
    }

    public Map<Object, PermItem> getPkPermItemMap() {
        return pkPermItemMap;
    }

    /**
     * 以应用、实体、权限项组成的复合键到主键的映射。
     */
    public Map<PermItem, Object> getPermItemPkMap() {
        return permItemPkMap;
    }

    public Set<String> getCloudIds() {
        return cloudIds;
    }

    public Set<String> getAppIds() {
        return appIds;
    }

    public Set<String> getEntityTypeIds() {
        return entityTypeIds;
    }

    public Set<String> getPermItemIds() {
        return permItemIds;
    }

    public Set<Object> getCheckUserIds() {
        return checkUserIds;
    }

    /**
     * Used as a hash key; it holds a primary key and a cloud ID as well, but only the app, entity
     * and permission item take part in equality.
     */
    protected static class PermItem {
        private Object id;
        private String cloudId;
        private String appId;
        private String entityId;
        private String permItemId;

        public PermItem() {}

        public PermItem(String appId, String entityId, String permItemId) {
            this.appId = appId;
            this.entityId = entityId;
            this.permItemId = permItemId;
        }

        public Object getId() {
            return id;
        }

        public void setId(Object id) {
            this.id = id;
        }

        public String getCloudId() {
            return cloudId;
        }

        public void setCloudId(String cloudId) {
            this.cloudId = cloudId;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getEntityId() {
            return entityId;
        }

        public void setEntityId(String entityId) {
            this.entityId = entityId;
        }

        public String getPermItemId() {
            return permItemId;
        }

        public void setPermItemId(String permItemId) {
            this.permItemId = permItemId;
        }

        /**
         * Two items that differ only in ID or cloud are equal, so putting the second into
         * permItemPkMap replaces the first entry's value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PermItem permItem = (PermItem) o;
            return Objects.equals(appId, permItem.appId) && Objects.equals(entityId, permItem.entityId) && Objects.equals(permItemId, permItem.permItemId);
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, which keeps hashing consistent with equality.
            return Objects.hash(appId, entityId, permItemId);
        }
    }
}
