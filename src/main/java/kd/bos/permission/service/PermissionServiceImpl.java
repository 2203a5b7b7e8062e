/*
 * Routes data-rule, specific-permission and operation-rule queries to an implementation chosen by
 * entity or form number, and exposes encryption and licence scheme operations. Each routed method
 * asks PermissionServiceImplFactory.getImpl for an implementation keyed on the entity number and
 * passes its own arguments through unchanged. Scheme lookups go through a named service from
 * ServiceFactory and wrap the outcome in a PermResult. Licence reset builds a fresh service per
 * tenant and account. The class keeps no fields, so calls need no particular order.
 */
package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.permission.cache.model.EncryptionScheme;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.service.scheme.LicenceSchemeService;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;

public class PermissionServiceImpl extends AbstractPermissionServiceImpl {

  /**
   * Nothing is kept in this class between calls, so the implementation is chosen again by getImpl
   * for every entityNum passed in.
   */
  public QFilter getDataRule(long userId, String appId, String entityNum, String permItemId) {
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRule(userId, appId, entityNum,
        permItemId);
  }

  public QFilter getDataRuleForBdProp(long userId, String appId, IDataEntityType dataEntityType,
      String propKey, String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
      Map<String, Object> customParam) {
    // The entity number is taken from the type only to pick the implementation. A null type gives
    // getImpl a null key, while the type object itself is still forwarded as given.
    String entityNum = dataEntityType == null ? null : dataEntityType.getName();
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleForBdProp(userId, appId,
        dataEntityType, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
  }

  /**
   * Same routing as the overload above, but the caller supplies the entity number directly instead
   * of a metadata type.
   */
  public QFilter getDataRuleForBdProp(long userId, String appId, String entityNum, String propKey,
      String permItemId, List<Long> dimObjIds, boolean needLoadBdEntTypeDataRule,
      Map<String, Object> customParam) {
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleForBdProp(userId, appId,
        entityNum, propKey, permItemId, dimObjIds, needLoadBdEntTypeDataRule, customParam);
  }

  public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum,
      String permItemId, List<Long> dimObjIds, Map<String, Object> customParam) {
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleWithoutDim(userId, appId,
        entityNum, permItemId, dimObjIds, customParam);
  }

  /**
   * Differs from the overload above only by lacking customParam. It forwards to the
   * implementation's own five-argument form rather than passing a null map.
   */
  public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum,
      String permItemId, List<Long> dimObjIds) {
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleWithoutDim(userId, appId,
        entityNum, permItemId, dimObjIds);
  }

  /**
   * Returns one boolean verdict for the whole filter set. The customParam overload below instead
   * returns the implementation's per-object map.
   */
  public boolean matchDataRule(long userId, String appId, String entityNum, String permItemId,
      QFilter[] qFilters) {
    return PermissionServiceImplFactory.getImpl(entityNum).matchDataRule(userId, appId, entityNum,
        permItemId, qFilters);
  }

  public String getDataRuleScript(Long userId, String appId, String entityNum, String permItemId,
      Map<String, Object> customParam) {
    return PermissionServiceImplFactory.getImpl(entityNum).getDataRuleScript(userId, appId,
        entityNum, permItemId, customParam);
  }

  public Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNum,
      String permItemId, QFilter[] qFilters, Map<String, Object> customParam) {
    return PermissionServiceImplFactory.getImpl(entityNum).matchDataRule(userId, appId, entityNum,
        permItemId, qFilters, customParam);
  }

  public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
      String permItemId, QFilter[] qFilters, List<Long> dimObjIds) {
    return PermissionServiceImplFactory.getImpl(entityNum).matchDataRuleWithoutDim(userId, appId,
        entityNum, permItemId, qFilters, dimObjIds);
  }

  public Map<Object, Boolean> matchDataRuleWithoutDim(Long userId, String appId, String entityNum,
      String permItemId, QFilter[] qFilters, List<Long> dimObjIds, Map<String, Object> custParam) {
    return PermissionServiceImplFactory.getImpl(entityNum).matchDataRuleWithoutDim(userId, appId,
        entityNum, permItemId, qFilters, dimObjIds, custParam);
  }

  /**
   * Routes the same way as the appId overloads beside it but carries no appId.
   */
  @Deprecated
  public boolean hasSpecificPerm(long userId, String entityNum, String permItemId) {
    return PermissionServiceImplFactory.getImpl(entityNum).hasSpecificPerm(userId, entityNum,
        permItemId);
  }

  public boolean hasSpecificPerm(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
    return PermissionServiceImplFactory.getImpl(entityNum).hasSpecificPerm(userId, orgViewType, appId, entityNum, permItemId);
  }

  public boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
    return PermissionServiceImplFactory.getImpl(entityNum).hasSpecificPerm(userId, appId, entityNum,
        permItemId);
  }

  /**
   * The form number pFormNum serves as the routing key here, taking the place of the entity number
   * for getImpl.
   */
  public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pFormNum,
      Set<String> pPermItems) {
    return PermissionServiceImplFactory.getImpl(pFormNum).checkMultiPermItemInfos(pUserId, pFormNum,
        pPermItems);
  }

  public Map<String, Boolean> checkMultiPermItemInfos(long pUserId, String pAppId, String pFormNum,
      Set<String> pPermItems) {
    return PermissionServiceImplFactory.getImpl(pFormNum).checkMultiPermItemInfos(pUserId, pAppId,
        pFormNum, pPermItems);
  }

  public DataRule getOperationRule(String entityNum, String operationKey) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRule(entityNum,
        operationKey);
  }

  public DataRule getOperationRule(String appId, String entityNum, String operationKey) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRule(appId, entityNum,
        operationKey);
  }

  public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey,
      Long orgId) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRuleFilter(appId, entityNum,
        operationKey, orgId);
  }

  /**
   * sbNotMatchTips is a caller-owned builder handed to the implementation unchanged, so any tips
   * appended there are read from the caller's builder after return.
   */
  public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey,
      Long orgId, StringBuilder sbNotMatchTips) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRuleFilter(appId, entityNum,
        operationKey, orgId, sbNotMatchTips);
  }

  /**
   * Routes by entityNum and returns the implementation's result map for the given pkIds. Any tips
   * go into the caller's sbNotMatchTips.
   */
  public Map<Object, Boolean> checkOperationRule(Long userId, String entityNum, String operationKey,
      List<Object> pkIds, StringBuilder sbNotMatchTips) {
    return PermissionServiceImplFactory.getImpl(entityNum).checkOperationRule(userId, entityNum,
        operationKey, pkIds, sbNotMatchTips);
  }

  public QFilter getOperationRuleFilter(Long userId, String appId, String entityNum,
      String operationKey, StringBuilder sbNotMatchTips) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRuleFilter(userId, appId,
        entityNum, operationKey, sbNotMatchTips);
  }

  public QFilter getOperationRuleFilter(String appId, String entityNum, String operationKey,
      StringBuilder sbNotMatchTips) {
    return PermissionServiceImplFactory.getImpl(entityNum).getOperationRuleFilter(appId, entityNum,
        operationKey, sbNotMatchTips);
  }

  /**
   * No entity is involved, so this is delegated to SchemeUtil without any routing.
   */
  public List<DynamicObject> getFileEncryptionSchemes() {
    return SchemeUtil.getFileEncryptionSchemes();
  }

  public PermResult getScheme(Long schemeId) {
    // The lookup and cast sit outside the try, so a missing or mismatched service raises to the
    // caller instead of becoming a failed PermResult.
    EncryptSchemeService service =
        (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
    try {
      // Unboxing happens inside the try, so a null schemeId or any service error returns
      // PermResult.fail with the exception message. On success, the scheme is returned serialized
      // as JSON.
      EncryptionScheme scheme = service.getEncryptionScheme(schemeId.longValue());
      return PermResult.ok(SerializationUtils.toJsonString(scheme));
    } catch (Exception ex) {
      return PermResult.fail(ex.getMessage());
    }
  }

  public PermResult getScheme(String schemeNumber) {
    EncryptSchemeService service =
        (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
    try {
      // Same flow as the id overload but keyed by scheme number, with no unboxing step.
      EncryptionScheme scheme = service.getEncryptionScheme(schemeNumber);
      return PermResult.ok(SerializationUtils.toJsonString(scheme));
    } catch (Exception ex) {
      return PermResult.fail(ex.getMessage());
    }
  }



  /**
   * Like the file-scheme list, this needs no entity and goes straight to SchemeUtil.
   */
  public Map<String, List<Integer>> getSupportFileAlgorithms() {
    return SchemeUtil.getSupportFileAlgorithms();
  }

  public PermResult resetLicenceScheme(String tenantId, String accountId) {
    // A new LicenceSchemeService is built on each call for the given tenant and account. Its reset
    // result is returned as is, without the try/catch used by the scheme lookups.
    LicenceSchemeService service = new LicenceSchemeService(tenantId, accountId);
    return service.reset();
  }



}
