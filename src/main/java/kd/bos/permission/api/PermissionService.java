/*
 * Declares the permission operations the host calls: data-rule filters and matches,
 * specific-permission checks, operation rules, and authorized organisations or dimension objects.
 * Most operations come as overloads that add an app id, dimension object ids or a custom parameter
 * map to a shorter form. Only the signatures are fixed here, so the defaults behind each shorter
 * overload belong to the implementation.
 */
package kd.bos.permission.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.req.permctrltype.GetAllHasPermDimObjsReq;

/**
 * The permission service the host calls: data rules, specific permissions, operation rules and
 * the organisations a user holds a permission on.
 */
public interface PermissionService {

    /**
     * Returns the user's data rule for an entity and permission item as a QFilter, so it can be
     * added to a query.
     */
    QFilter getDataRule(long userId, String appId, String entityNum, String permItemId);

    /**
     * Two forms for a base-data property named by propKey, one taking the entity type object and
     * one only its number, both with dimObjIds, a flag for loading the base-data entity type's
     * rule, and a custom parameter map.
     */
    QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType, String propKey,
                                 String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
                                 Map<String, Object> customParam);

    QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey, String permItemId,
                                 List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule, Map<String, Object> customParam);

    /**
     * The WithoutDim forms take the dimension object ids explicitly as a list; one overload adds a
     * customParam map.
     */
    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId,
                                  List<Long> dimObjIds, Map<String, Object> customParam);

    QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> dimObjIds);

    /**
     * The boolean form gives one answer for the given filters, while the map forms return a
     * Boolean per Object key.
     */
    boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] qFilters);

    /**
     * Returns the rule as script text rather than a QFilter; userId is a boxed Long here, unlike
     * the long in getDataRule.
     */
    String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum, String permItemId,
                                       QFilter[] qFilters, Map<String, Object> customParam);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
                                                 QFilter[] qFilters, List<Long> dimObjIds);

    Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum, String permItemId,
                                                 QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam);

    /**
     * Three overloads of the specific-permission check; the longest also names an organisation
     * view type.
     */
    boolean hasSpecificPerm(long userId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId);

    boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String formNum, Set<String> permItems);

    Map<String, Boolean> checkMultiPermItemInfos(long userId, String appId, String formNum, Set<String> permItems);

    DataRule getOperationRule(String entityNum, String operationKey);

    DataRule getOperationRule(String appId, String entityNum, String operationKey);

    /**
     * Filter forms of the operation rule; the overloads with sbNotMatchTips take a builder that
     * the caller owns.
     */
    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, Long orgId, StringBuilder sbNotMatchTips);

    /**
     * Checks an operation rule on concrete records and returns a Boolean keyed by the entries of
     * pkIds.
     */
    Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey, List<Object> pkIds,
                                            StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(Long userId, String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips);

    /** Organisations on which the user holds the request's permission item. */
    HasPermOrgResult getAuthorizedBizOrg(GetAllHasPermDimObjsReq req);

    /** Objects of the entity's main and assistant dimensions on which the user holds the item. */
    DimensionPermOrgResult getAllPermDimObj(Long userId, String appId, String entityNum, String permItemId);
}
