/*
 * A user's data rule comes from one of two models: PermCommonUtil.hasEnableOldDataRule() picks the
 * old DataPermission, and otherwise userDataRule builds an or-ed QFilter from the user's rule
 * rows. The match methods pass that filter to matchRows, which loads the primary keys of the
 * selected rows and marks each one as satisfying the rule or not. Operation rules are read through
 * assignedRule, which keeps only the first rule it finds. Function checks are passed to
 * FunctionPermission.check, where a result of 1 means granted.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.helper.OperationRuleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The default permission service behind the routing of PermissionServiceImpl: function checks
 * through FunctionPermission, data rules through DataPermission (old model) or the user's data
 * rules (t_perm_userdatarule, new model), operation rules through OperationRuleHelper.
 */
public class DefaultPermissionServiceImpl extends AbstractPermissionServiceImpl {

    /**
     * The user's new-model rules on the entity and item, or-ed; with the dimension each rule
     * holds only on its dimension object (and its subordinates when included). Null when none.
     */
    private static QFilter userDataRule(long userId, String appId, String entityNum, String permItemId,
                                        List<Long> dimObjIds, boolean withDim) {
        // The user and entity are always bound. permItemId and appId narrow the query only when
        // they are non-empty, so an empty item or app matches rows of every item or app.
        StringBuilder sql = new StringBuilder("SELECT d.frule, u.fdimid, u.fisincludesub FROM t_perm_userdatarule u"
                + " INNER JOIN t_perm_datarule d ON d.fid = u.fdataruleid WHERE u.fuserid = ? AND u.fentitynum = ?");
        // Parameters are added in the same order as the ? placeholders appended below. That keeps
        // each value bound to its own condition.
        List<Object> params = new ArrayList<>(Arrays.asList(userId, entityNum));
        if (StringUtils.isNotEmpty(permItemId)) {
            sql.append(" AND u.fpermitemid = ?");
            params.add(permItemId);
        }
        if (StringUtils.isNotEmpty(appId)) {
            sql.append(" AND u.fappid = ?");
            params.add(appId);
        }
        List<Object[]> rows = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                // Row layout: [rule text, dimension object id, include-subordinates flag]. The
                // flag is true only when the column holds "1".
                list.add(new Object[]{rs.getString(1), rs.getLong(2), "1".equals(rs.getString(3))});
            }
            return list;
        });
        // The dimension field is resolved only with withDim. getDataRule passes true, and
        // getDataRuleWithoutDim passes false, so there rules are not limited to their dimension
        // object.
        String dimField = withDim ? PermCommonUtil.getCheckPermDimObjFieldKey(entityNum) : null;
        QFilter result = null;
        for (Object[] row : rows) {
            // With a dimObjIds list, rows on other dimension objects are skipped. A null list
            // keeps every row. row[1] is a boxed Long, so it matches the Long ids in the list.
            if (dimObjIds != null && !dimObjIds.contains(row[1])) {
                continue;
            }
            QFilter rule = DataPermissionCache.ruleToFilter((String) row[0]);
            if (dimField != null) {
                // With the include flag set, the row's object is expanded through
                // getAllSubordinateOrgs under the entity's permission org function. Otherwise the
                // list holds only that object.
                List<Long> objs = (Boolean) row[2] ? OrgUnitServiceHelper.getAllSubordinateOrgs(
                        PermCommonUtil.getPermOrgFuncId(entityNum), Arrays.asList((Long) row[1]), true, true)
                        : Arrays.asList((Long) row[1]);
                QFilter dim = new QFilter(dimField, "in", objs);
                // The dimension condition is and-ed with the rule. A row whose rule gives no
                // filter still restricts to its dimension objects.
                rule = rule == null ? dim : dim.and(rule);
            }
            if (rule != null) {
                // Rows are or-ed. For example, row A (org 1, rule r1) and row B (org 2 with
                // subordinates 3 and 4, rule r2) give (org in [1] and r1) or (org in [1... no: org
                // in [2,3,4] and r2).
                result = result == null ? rule : result.or(rule);
            }
        }
        // The result is null when no row is kept or no row gives a filter. matchRows then treats
        // every row as matching, and getDataRuleScript returns "".
        return result;
    }

    @Override
    public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
        if (PermCommonUtil.hasEnableOldDataRule()) {
            return DataPermission.getDataPermWithOrg(userId, appId, entityNum);
        }
        return userDataRule(userId, appId, entityNum, permItemId, null, true);
    }

    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey,
                                        String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
                                        Map<String, Object> customParam) {
        // Delegates by the entity's name, so both overloads read the same rule rows.
        return getDataRuleForBdProp(userId, appId, dataEntityType.getName(), propKey, permItemId, dimObjIds,
                needLoadBdEntTypeDataRule, customParam);
    }

    /**
     * The user's rules on the entity's base-data property; with needLoadBdEntTypeDataRule also
     * the rules of the base-data entity itself must hold.
     */
    @Override
    public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
                                        List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam) {
        List<Object[]> rows = DB.query(DBRoute.permission, "SELECT d.frule, u.fpropentnum, u.fdimid FROM t_perm_userdatarule_prop u"
                + " INNER JOIN t_perm_datarule d ON d.fid = u.fdataruleid WHERE u.fuserid = ? AND u.fentitynum = ? AND u.fpropkey = ?",
                new Object[]{userId, entityNum, propKey}, rs -> {
                    List<Object[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new Object[]{rs.getString(1), rs.getString(2), rs.getLong(3)});
                    }
                    return list;
                });
        QFilter result = null;
        String propEntNum = null;
        for (Object[] row : rows) {
            // The dimension list filters rows the same way as in userDataRule: null keeps all
            // rows.
            if (dimObjIds != null && !dimObjIds.contains((Long) row[2])) {
                continue;
            }
            // The referenced entity is taken from the last kept row. Rows of one property are
            // expected to name the same entity.
            propEntNum = (String) row[1];
            QFilter rule = DataPermissionCache.ruleToFilter((String) row[0]);
            if (rule != null) {
                result = result == null ? rule : result.or(rule);
            }
        }
        // When no rule row was kept, the referenced entity comes from metadata instead, but only
        // if the property is a BasedataProp. Otherwise no entity-level rule is added.
        if (needLoadBdEntTypeDataRule && propEntNum == null) {
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityNum).findProperty(propKey);
            if (prop instanceof BasedataProp) {
                propEntNum = ((BasedataProp) prop).getComplexType().getName();
            }
        }
        if (needLoadBdEntTypeDataRule && propEntNum != null) {
            // The base-data entity's own rules, without dimension, are and-ed in. Property rules
            // r1 and r2 with entity rule e give (r1 or r2) and e. With no property rule the result
            // is e alone.
            QFilter entityRule = getDataRuleWithoutDim(userId, appId, propEntNum, permItemId, dimObjIds);
            if (entityRule != null) {
                result = result == null ? entityRule : result.and(entityRule);
            }
        }
        return result;
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                                         List<Long> dimObjIds, Map<String, Object> customParam) {
        return getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds);
    }

    @Override
    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds) {
        // The same old-model switch as getDataRule. In the new model userDataRule runs without
        // dimension conditions but still filters rows by dimObjIds.
        if (PermCommonUtil.hasEnableOldDataRule()) {
            return DataPermission.getDataPerm(userId, appId, entityNum, dimObjIds);
        }
        return userDataRule(userId, appId, entityNum, permItemId, dimObjIds, false);
    }

    /**
     * Whether every row the filters select satisfies the rule.
     */
    @Override
    public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters) {
        // True when no selected row fails the rule. This includes the case where the filters
        // select no rows, since an empty map holds no FALSE.
        return !matchRows(entityNum, qFilters, getDataRule(userId, appId, entityNum, permItemId)).containsValue(Boolean.FALSE);
    }

    @Override
    public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam) {
        QFilter rule = getDataRule(userId, appId, entityNum, permItemId);
        return rule == null ? "" : rule.toString();
    }

    @Override
    public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
                                              QFilter[] qFilters, Map<String, Object> customParam) {
        return matchRows(entityNum, qFilters, getDataRule(userId, appId, entityNum, permItemId));
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
                                                        QFilter[] qFilters, List<Long> dimObjIds) {
        return matchRows(entityNum, qFilters, getDataRuleWithoutDim(userId, appId, entityNum, permItemId, dimObjIds));
    }

    @Override
    public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
                                                        QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
        return matchDataRuleWithoutDim(userId, appId, entityNum, permItemId, qFilters, dimObjIds);
    }

    /** Each row the filters select, by id: whether it satisfies the rule (null rule: all do). */
    private static Map<Object, Boolean> matchRows(String entityNum, QFilter[] qFilters, QFilter rule) {
        Map<Object, Boolean> result = new LinkedHashMap<>();
        // A null filter array becomes empty, so every row of the entity is checked.
        QFilter[] filters = qFilters == null ? new QFilter[0] : qFilters;
        // The first query marks every selected row. The mark is true when there is no rule, and
        // false until proven otherwise when there is one.
        for (Object pk : QueryServiceHelper.queryPrimaryKeys(entityNum, filters, null, -1)) {
            result.put(pk, rule == null);
        }
        // The second query adds the rule to the filters and turns the rows it returns to true. For
        // example, filters selecting 1, 2, 3 with only 2 passing the rule give {1=false, 2=true,
        // 3=false}. The query is skipped when there is no rule or no row.
        if (rule != null && !result.isEmpty()) {
            List<QFilter> withRule = new ArrayList<>(Arrays.asList(filters));
            withRule.add(rule);
            for (Object pk : QueryServiceHelper.queryPrimaryKeys(entityNum, withRule.toArray(new QFilter[0]), null, -1)) {
                result.put(pk, Boolean.TRUE);
            }
        }
        return result;
    }

    @Override
    public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
        // The app is read from the entity's metadata, so callers need not know it.
        String appId = EntityMetadataCache.getDataEntityType(entityNum).getAppId();
        // Only a check result of 1 counts as granted. Any other value gives false.
        return FunctionPermission.check(userId, null, 0L, appId, entityNum, permItemId) == 1;
    }

    @Override
    public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return FunctionPermission.check(userId, orgViewType, null, 0L, appId, entityNum, permItemId) == 1;
    }

    @Override
    public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return FunctionPermission.check(userId, null, 0L, appId, entityNum, permItemId) == 1;
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String formNum, Set<String> permItems) {
        return checkMultiPermItemInfos(userId, BizAppServiceHelp.getAppIdByFormNum(formNum), formNum, permItems);
    }

    @Override
    public Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNum, Set<String> permItems) {
        FormConfig formConfig = FormMetadataCache.getFormConfig(formNum);
        // Permission items are checked on the form's entity. Without a form config, the form
        // number itself is used as the entity.
        String entityNum = formConfig == null ? formNum : formConfig.getEntityTypeId();
        Map<String, Boolean> result = new HashMap<>(permItems.size());
        for (String permItem : permItems) {
            // Each item is checked on its own through FunctionPermission. An empty set gives an
            // empty map.
            result.put(permItem, hasSpecificPerm(userId, appId, entityNum, permItem));
        }
        return result;
    }

    /** The rule assigned to the entity's operation, or null. */
    private static OperationRule assignedRule(String appId, String entityNum, String operationKey) {
        OperationRuleReq req = new OperationRuleReq();
        req.setAppId(appId);
        req.setEntityNum(entityNum);
        req.setOperationKey(operationKey);
        List<OperationRule> rules = OperationRuleHelper.getOperationRule(req);
        // When several rules are assigned, only the first is used.
        return rules.isEmpty() ? null : rules.get(0);
    }

    @Override
    public DataRule getOperationRule(String entityNum, String operationKey) {
        return getOperationRule(null, entityNum, operationKey);
    }

    @Override
    public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
        OperationRule rule = assignedRule(appId, entityNum, operationKey);
        // The rule's id and text are wrapped together with the entity number that was asked for.
        return rule == null ? null : new DataRule(rule.getRuleId(), entityNum, rule.getRule());
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId) {
        return getOperationRuleFilter(appId, entityNum, operationKey, orgId, null);
    }

    /**
     * The rule of the entity's operation as a filter; the rule's name goes to the tips, as what
     * an object must satisfy. Null when the operation has no rule.
     */
    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId,
                                          StringBuilder sbNotMatchTips) {
        OperationRule rule = assignedRule(appId, entityNum, operationKey);
        if (rule == null) {
            return null;
        }
        if (sbNotMatchTips != null) {
            // The rule name is appended as soon as a rule exists, before any object is checked
            // against it.
            sbNotMatchTips.append(rule.getRuleName());
        }
        return DataPermissionCache.ruleToFilter(rule.getRule());
    }

    /**
     * Whether each object satisfies the rule of the entity's operation; objects that do not are
     * named in the tips with the rule.
     */
    @Override
    public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds,
                                                   StringBuilder sbNotMatchTips) {
        OperationRule rule = assignedRule(null, entityNum, operationKey);
        // Without a rule the filter is null, and matchRows marks every object true. notMatched
        // then stays empty, so the tips line below is reached only when rule is non-null.
        QFilter ruleFilter = rule == null ? null : DataPermissionCache.ruleToFilter(rule.getRule());
        // Only ids that still exist are keys of the result. An id that the query does not find is
        // absent rather than false.
        Map<Object, Boolean> result = matchRows(entityNum, new QFilter[]{new QFilter("id", "in", pkIds)}, ruleFilter);
        Set<Object> notMatched = new HashSet<>();
        result.forEach((pk, matched) -> {
            if (!matched) {
                notMatched.add(pk);
            }
        });
        if (!notMatched.isEmpty() && sbNotMatchTips != null) {
            // The tips read like "[2, 5]: " followed by the rule name. The order of ids follows
            // the HashSet and is not fixed.
            sbNotMatchTips.append(notMatched).append(": ").append(rule.getRuleName());
        }
        return result;
    }

    @Override
    public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey,
                                          StringBuilder sbNotMatchTips) {
        // Delegates without an org, the same as the overload below.
        return getOperationRuleFilter(appId, entityNum, operationKey, null, sbNotMatchTips);
    }

    @Override
    public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
        return getOperationRuleFilter(appId, entityNum, operationKey, null, sbNotMatchTips);
    }
}
