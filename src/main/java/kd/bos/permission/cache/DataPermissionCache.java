package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Data rules of the old data-rule model. A user (owner type "0", perm_userdataperm) or a role
 * (owner type "1", perm_roledataperm) holds a data permission (perm_dataperm) in an organisation;
 * its rows give, per app and entity, a rule: a filter condition of simple rows.
 */
public class DataPermissionCache {

    private static final String USER = "0";

    /**
     * Rules of the owner on the entity in the organisation (orgId 0: in every organisation).
     */
    public static List<DataRule> getDataRule(String ownerId, String ownerType, long orgId, String appId, String entityNum) {
        List<DataRule> rules = new ArrayList<>();
        for (Map.Entry<Long, List<DataRule>> entry : rulesByOrg(ownerId, ownerType, appId, entityNum).entrySet()) {
            if (orgId == 0 || entry.getKey() == orgId) {
                rules.addAll(entry.getValue());
            }
        }
        return rules;
    }

    private static Map<Long, List<DataRule>> rulesByOrg(String ownerId, String ownerType, String appId, String entityNum) {
        String entity = USER.equals(ownerType) ? "perm_userdataperm" : "perm_roledataperm";
        String ownerField = USER.equals(ownerType) ? "user" : "role";
        Object owner = USER.equals(ownerType) ? Long.valueOf(ownerId) : ownerId;
        Map<Long, List<DataRule>> byOrg = new LinkedHashMap<>();
        for (DynamicObject assign : BusinessDataServiceHelper.load(entity, "org, dataperm",
                new QFilter[]{new QFilter(ownerField, "=", owner)})) {
            DynamicObject dataPerm = assign.getDynamicObject("dataperm");
            if (dataPerm == null) {
                continue;
            }
            for (DynamicObject row : dataPerm.getDynamicObjectCollection("entitytypelist")) {
                String ruleEntity = row.getString("entitytype_id");
                String ruleApp = row.getString("bizapp_id");
                if (entityNum.equals(ruleEntity) && (StringUtils.isEmpty(appId) || StringUtils.isEmpty(ruleApp) || appId.equals(ruleApp))
                        && StringUtils.isNotEmpty(row.getString("rule"))) {
                    byOrg.computeIfAbsent(assign.getLong("org_id"), k -> new ArrayList<>())
                            .add(new DataRule(dataPerm.getString("id"), entityNum, row.getString("rule")));
                }
            }
        }
        return byOrg;
    }

    /**
     * The user's rules as one filter: per organisation, the business organisation field equals the
     * organisation and the organisation's rules hold; organisations are joined with or. An entity
     * without an organisation field gets the rules alone. Null when the user has no rule on it.
     */
    public static QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
        PermissionControlType ctrlType = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType();
        String orgField = ctrlType.getDataDimensionField();
        if (StringUtils.isEmpty(orgField)) {
            return getDataPermWithoutOrg(userId, appId, entityNum);
        }
        QFilter result = null;
        for (Map.Entry<Long, List<DataRule>> entry : rulesByOrg(String.valueOf(userId), USER, appId, entityNum).entrySet()) {
            QFilter orgFilter = new QFilter(orgField, "=", entry.getKey());
            QFilter rules = toFilter(entry.getValue());
            if (rules != null) {
                orgFilter.and(rules);
            }
            result = result == null ? orgFilter : result.or(orgFilter);
        }
        return result;
    }

    public static QFilter getDataPermWithoutOrg(long userId, String appId, String entityNum) {
        return getDataPermWithoutOrg(userId, appId, entityNum, null);
    }

    /**
     * The user's rules of the given organisations (all when null) joined with or, with no
     * organisation condition. Null when there is none.
     */
    public static QFilter getDataPermWithoutOrg(long userId, String appId, String entityNum, List<Long> orgIds) {
        List<DataRule> rules = new ArrayList<>();
        for (Map.Entry<Long, List<DataRule>> entry : rulesByOrg(String.valueOf(userId), USER, appId, entityNum).entrySet()) {
            if (orgIds == null || orgIds.contains(entry.getKey())) {
                rules.addAll(entry.getValue());
            }
        }
        return toFilter(rules);
    }

    private static QFilter toFilter(List<DataRule> rules) {
        QFilter result = null;
        for (DataRule rule : rules) {
            QFilter ruleFilter = ruleToFilter(rule.getFilter());
            if (ruleFilter != null) {
                result = result == null ? ruleFilter : result.or(ruleFilter);
            }
        }
        return result;
    }

    /**
     * A rule text (a serialized filter condition) as a filter: its rows and-ed; null when empty.
     */
    public static QFilter ruleToFilter(String ruleText) {
        return StringUtils.isEmpty(ruleText) ? null : PermCommonUtil.getQFilterFromFilterGridJsonStr(null, ruleText);
    }
}
