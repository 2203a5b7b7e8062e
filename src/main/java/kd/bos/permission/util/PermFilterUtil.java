/*
 * Builds QFilter conditions that narrow list queries to the records, roles or users the current
 * user or administrator may see. The public builders read field names and switches from a
 * parameter map, take the user from RequestContext unless told otherwise, ask permission services
 * for permitted organizations, users, dimension objects or roles, and return null when no
 * restriction applies. Role filters are collected from separate builders and then merged by
 * filterList2Qfilter, which rewrites field paths when roles are reached through a reference field.
 * getPermAndBdCtrlFilter instead returns a list of independent filters for base-data or dimension
 * control, data rules and special-user rules, logging each one. No results are cached, so every
 * call queries the services again.
 */
package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DimensionPermOrgResult;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.service.IBaseDataService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.web.DispatchServiceHelper;
import kd.sdk.annotation.SdkInternal;

/**
 * Only static helpers plus a shared logger, so calls need no instance and share no mutable state.
 */
@SdkInternal
public class PermFilterUtil {
    /**
     * Used only by getPermAndBdCtrlFilter to record the text form of each filter it adds.
     */
    private static final Log logger = LogFactory.getLog(PermFilterUtil.class);

    /**
     * 获取view权限的全部过滤
     * 只做了维度权限过滤、数据规则过滤、操作规则过滤
     */
    @Deprecated
    public static QFilter getViewPermFilter(Long userId, String pAppId, String entityNum) {
        // Each of the three parts starts as the always-true condition 1=1 and is replaced only
        // when its service returns a non-null filter, so the and-chain never receives null. A null
        // or zero user id falls back to the logged-in user.
        if(userId == null || userId == 0){
            userId = RequestContext.get().getCurrUserId();
        }
        // The caller may pass an app number instead of an id; PermCommonUtil resolves it to the id
        // the services expect.
        String appId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        QFilter finalFilter = null;
        QFilter funcPermDimFilter = new QFilter("1", "=", 1);
        QFilter dataRuleFilter = new QFilter("1", "=", 1);
        QFilter opRuleFilter = new QFilter("1", "=", 1);
        // Null here means either the entity has no dimension control or the user holds every
        // dimension object, and in both cases 1=1 is kept.
        QFilter tempDimFilter = getHasPermDimFilter(userId,appId,entityNum);
        if (tempDimFilter != null) {
            funcPermDimFilter = tempDimFilter;
        }
        QFilter tempDataRuleFilter = permServ.getDataPermWithOrg(userId,appId,entityNum);
        if(tempDataRuleFilter != null){
            dataRuleFilter = tempDataRuleFilter;
        }
        String viewOpKey = "view";
        // Operation rules are fetched for the fixed view operation key, with no extra parameter.
        QFilter tempOpRuleFilter = permServ.getOperationRuleFilter(userId, appId, entityNum, viewOpKey, null);
        if(tempOpRuleFilter != null){
            opRuleFilter = tempOpRuleFilter;
        }
        // With no restrictions at all the result is 1=1 and 1=1 and 1=1, which matches every row.
        finalFilter = funcPermDimFilter.and(dataRuleFilter).and(opRuleFilter);
        return finalFilter;
    }


    /**
     * Returns null, meaning no dimension restriction, when the entity needs no dimension control,
     * when the user holds every dimension object for the view permission id, or when no main
     * dimension field key is found on the entity metadata.
     */
    private static QFilter getHasPermDimFilter(Long userId, String appId, String entityNum) {
        QFilter result = null;
        //获取当前实体的维度信息
        boolean needDimCtrl = PermCommonUtil.needDimControl(entityNum);
        if(!needDimCtrl){
            return null;
        }
        PermissionServiceImpl permServ = new PermissionServiceImpl();
        // The same fixed permission id literal is used again in getPermAndBdCtrlFilter.
        String viewPermId = "47150e89000000ac";
        HasPermDimObjResult hasPermDimObjs = permServ.getHasPermDimObjs(userId, appId, entityNum, viewPermId);
        if(hasPermDimObjs.hasAllDimObjPerm()){
            return null;
        }
        //实体元数据
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        //主维度字段
        String firstDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "1");
        //辅助维度的
        String secDimFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(met, "2");
        if(StringUtils.isNotEmpty(firstDimFieldKey)){
            List<Long> hasPermDimObjIds = hasPermDimObjs.getHasPermDimObjs();
            // One id list serves both fields, so a row passes when either its main or its
            // assisting dimension object is permitted; with ids [10, 20], a row whose main value
            // is 30 and assisting value is 20 passes.
            result = new QFilter(firstDimFieldKey, "in", hasPermDimObjIds);
            if(StringUtils.isNotEmpty(secDimFieldKey)){
                //执行or逻辑
                result = result.or(new QFilter(secDimFieldKey, "in", hasPermDimObjIds));
            }
        }
        return result;
    }

    /**
     * Fetched from the factory with a null argument and cast on every call;
     * getDimTypeUserDataQfilter may call it twice.
     */
    private static AbstractPermissionServiceImpl getPermissionService() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * 按管理员所管辖的范围，生成维度类型、维度对象及用户字段的过滤条件
     */
    public static QFilter getDimTypeUserDataQfilter(Map<String, Object> paramMap) {
        // A missing map means no restriction.
        if (null == paramMap) {
            return null;
        }

        Object dimTypeFieldObj = paramMap.get("dimTypeField");
        Object dimIdFieldObj = paramMap.get("dimIdField");
        Object userFieldObj = paramMap.get("userField");

        // An explicit Boolean in the map overrides the system-wide switch read from
        // PermCommonUtil.
        boolean enableJustShowAdminCharged = (null == paramMap.get("enableJustShowAdminCharged") ?
                PermCommonUtil.isEnableJustShowAdminCharged() :
                (boolean) paramMap.get("enableJustShowAdminCharged"));

        // Missing field names become empty strings, so the isNotEmpty checks below simply skip the
        // matching condition.
        String dimTypeField = (null == dimTypeFieldObj) ? "" : (String) dimTypeFieldObj;
        String dimIdField = (null == dimIdFieldObj ? "" : (String) dimIdFieldObj);
        String userField = null == userFieldObj ? "" : (String) userFieldObj;

        QFilter dimTypeDataQfilter = null;
        //如果未启用管理组用户权限，则直接返回null
        if (!enableJustShowAdminCharged) {
            return dimTypeDataQfilter;
        }

        //启用了管理员默认获得管理组范围内的权限处理增加对应的过滤条件
        long currUserId = RequestContext.get().getCurrUserId();
        // The scope always belongs to the logged-in user; the map cannot name another user here.
        HasPermOrgResult adminChargeOrgAndBizUnit = getPermissionService().getAdminChargeOrgAndBizUnit(currUserId);
        // The organization condition is built only when both the type and id field names are given
        // and the administrator does not cover all organizations.
        if (StringUtils.isNotEmpty(dimTypeField) &&
                StringUtils.isNotEmpty(dimIdField) &&
                !adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
            //获取当前用户授权的组织及业务单元
            List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
            // Rows must have dimension type bos_org and an id inside the administrator's
            // organizations; the HashSet drops duplicate ids.
            dimTypeDataQfilter = new QFilter(dimTypeField, "=", "bos_org");
            dimTypeDataQfilter.and(new QFilter(dimIdField, "in", new HashSet<>(hasPermOrgs)));
        }
        // The user condition is independent of the organization one: it starts the filter if none
        // exists yet, otherwise it is attached with and.
        if (StringUtils.isNotEmpty(userField)) {
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            if (!adminChargeUser.isAllUser()) {
                //获取当前用户授权的所有用户
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == dimTypeDataQfilter) {
                    dimTypeDataQfilter = new QFilter(userField, "in", new HashSet<>(chargeUserList));
                } else {
                    dimTypeDataQfilter.and(new QFilter(userField, "in", new HashSet<>(chargeUserList)));
                }
            }
        }
        // The final or lets rows whose dimension type is not bos_org through, so the organization
        // and user limits target organization-typed rows; it runs only if some condition was
        // built.
        if (StringUtils.isNotEmpty(dimTypeField) &&
                null != dimTypeDataQfilter) {
            dimTypeDataQfilter.or(new QFilter(dimTypeField, "!=", "bos_org"));
        }
        return dimTypeDataQfilter;
    }

    /**
     * 按管理员所管辖的用户范围生成过滤条件
     * 仅需要传递用户标识字段userField
     */
    public static QFilter getAdminChargeUserQfilter(Map<String, Object> paramMap) {
        // Both a map and a userField entry are required; otherwise no restriction is returned.
        if (null == paramMap) {
            return null;
        }
        Object userFieldObj = paramMap.get("userField");
        if (null == userFieldObj) {
            return null;
        }

        // Same override rule as getDimTypeUserDataQfilter: an explicit map value beats the global
        // switch.
        boolean enableJustShowAdminCharged = (null == paramMap.get("enableJustShowAdminCharged") ?
                PermCommonUtil.isEnableJustShowAdminCharged() :
                (boolean) paramMap.get("enableJustShowAdminCharged"));

        String userField = (String) userFieldObj;

        QFilter qfilter = null;

        if (enableJustShowAdminCharged) {
            //启用了管理员默认获得管理组范围内的权限处理增加对应的过滤条件
            long currUserId = RequestContext.get().getCurrUserId();
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            // An administrator who covers all users gets null, as does any call with the switch
            // off.
            if (!adminChargeUser.isAllUser()) {
                //获取当前用户授权的所有用户
                List<Long> chargeUserList = adminChargeUser.getUserIDs();
                if (null == qfilter) {
                    // The HashSet removes duplicate user ids before the in condition is built.
                    qfilter = new QFilter(userField, "in", new HashSet<>(chargeUserList));
                }
            }
        }
        return qfilter;
    }


    /**
     * 功能角色的补充过滤条件
     */
    public static QFilter getComRoleQfilter(Map<String, Object> paramMap) {
        // Without a roleIdField entry there is nothing to prefix the role conditions with, so null
        // is returned. Because addDimTypeFilter always returns a filter, the result is never null
        // once roleIdField is given.
        if (null == paramMap) {
            return null;
        }
        Object roleIdFieldObj = paramMap.get("roleIdField");
        if (null == roleIdFieldObj) {
            return null;
        }
        // This field name decides whether role properties are rewritten to a path in
        // filterList2Qfilter.
        String roleIdField = (String) roleIdFieldObj;
        //总的过滤条件
        QFilter finalFilter = null;
        //过滤条件list
        List<QFilter> filterList = new ArrayList<>(10);
        //获取各过滤条件的map
        Map<String, QFilter> comRoleListCusFilterMap = getComRoleListCusFilterMap(paramMap);

        //排除角色的过滤
        QFilter excludeRoleNumFilter = comRoleListCusFilterMap.get("excludeRoleNumFilter");
        if (null != excludeRoleNumFilter) {
            filterList.add(excludeRoleNumFilter);
        }

        //维度过滤
        QFilter roleDimTypeFilter = comRoleListCusFilterMap.get("roleDimTypeFilter");
        if (null != roleDimTypeFilter) {
            filterList.add(roleDimTypeFilter);
        }
        //应用过滤
        QFilter roleAppFilter = comRoleListCusFilterMap.get("roleAppFilter");
        if (null != roleAppFilter) {
            filterList.add(roleAppFilter);
        }
        //管理组过滤
        QFilter adminGrpFilter = comRoleListCusFilterMap.get("adminGrpFilter");
        if (null != adminGrpFilter) {
            filterList.add(adminGrpFilter);
        }

        if (null != filterList && !filterList.isEmpty()) {
            // finalFilter is still null here; the helper replaces it with the first list element.
            finalFilter = filterList2Qfilter(roleIdField, finalFilter, filterList);
            return finalFilter;
        }
        return finalFilter;
    }

    private static Map<String, QFilter> getComRoleListCusFilterMap(Map<String, Object> paramMap) {
        // Missing dimType or filterAppNumsStr entries become empty strings; each builder may store
        // null in the map, and getComRoleQfilter skips those.
        String dimType = (null == paramMap.get("dimType") ? "" : (String) paramMap.get("dimType"));
        String filterAppNumsStr = (null == paramMap.get("filterAppNumsStr") ? "" : (String) paramMap.get("filterAppNumsStr"));
        Map<String, QFilter> comRoleListCusFilterMap = new HashMap<>(8);

        //排除角色的过滤
        QFilter excludeRoleNumFilter = addExcludeRoleFilter();
        comRoleListCusFilterMap.put("excludeRoleNumFilter", excludeRoleNumFilter);

        //维度类型的过滤
        QFilter roleDimTypeFilter = addDimTypeFilter(dimType);
        comRoleListCusFilterMap.put("roleDimTypeFilter", roleDimTypeFilter);

        //应用的过滤，入参为逗号分隔的应用编码
        QFilter roleAppFilter = addAppFilter(filterAppNumsStr);
        comRoleListCusFilterMap.put("roleAppFilter", roleAppFilter);

        //排除非管理组下的角色
        QFilter adminGrpFilter = addAdminGrpFilter();
        comRoleListCusFilterMap.put("adminGrpFilter", adminGrpFilter);

        return comRoleListCusFilterMap;
    }

    private static QFilter addExcludeRoleFilter() {
        //暂不排除任何角色
        return null;
    }

    //排除非管理组下的角色
    private static QFilter addAdminGrpFilter() {
        // When the older administrator mode is on, role visibility is not narrowed by
        // administrator group.
        boolean hasEnableOldAdmin = PermissionServiceHelper.hasEnableOldAdmin();
        if(hasEnableOldAdmin){
            //启用了以前的逻辑，不添加过滤
            return null;
        }
        long curUserId = RequestContext.get().getCurrUserId();
        //如果是管理员的话，则拿管理员对应的管理组下的，功能角色
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
        // Ordinary users get no group restriction from this builder.
        if(!isAdminUser){
            return null;
        }
        // A null list and an empty list both lead to null, i.e. no restriction.
        List<String> hasViewPermComRoleIds = AdminGroupService.getHasViewPermComRoleIds(curUserId);
        if (hasViewPermComRoleIds == null) {
            return null;
        }
        if (!hasViewPermComRoleIds.isEmpty()) {
            // The property is the bare id; filterList2Qfilter prefixes it when roles are
            // referenced through another field.
            return new QFilter("id", "in", hasViewPermComRoleIds);
        }
        return null;
    }

    /**
     * Converts comma-separated app numbers into metadata ids: each part is trimmed and lowercased,
     * and blank parts from doubled commas are skipped. For example, "FI, hr" yields the ids of fi
     * and hr and the condition bizdomain in those ids. An empty string or exactly BASE or SCP
     * yields null.
     */
    private static QFilter addAppFilter(String filterAppNumsStr) {
        List<String> filterAppIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals("SCP")) {
            if (filterAppNumsStr.contains(",")) {
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));

                for (String filterAppNum : filterAppNums) {
                    if (StringUtils.isEmpty(filterAppNum)) {
                        continue;
                    }
                    String filterAppId = AppHelper.getMetaAppInfo(filterAppNum.trim().toLowerCase()).getId();
                    filterAppIds.add(filterAppId);
                }
            } else {
                // A single app number is lowercased but not trimmed.
                String filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr.toLowerCase()).getId();
                filterAppIds.add(filterAppId);
            }

            return new QFilter("bizdomain", "in", filterAppIds);
        }
        return null;
    }

    /**
     * Always returns a filter: roles whose dimtypeid is among the resolved type ids, or roles
     * whose dimtypeid is a single space, which the existing comment marks as roles without a
     * dimension type. An empty dimType sends an empty set to the service; "bos_org,x" sends the
     * set {bos_org, x}.
     */
    private static QFilter addDimTypeFilter(String dimType) {
        Set<String> dimTypeSet = new HashSet<>(8);
        if (StringUtils.isNotEmpty(dimType)) {
            dimTypeSet = Arrays.stream(dimType.split(",")).collect(Collectors.toSet());
        }
        GetDimTypeIdResp dimTypeIdResp = PermCtrlTypeService.getDimTypeId(new GetDimTypeIdReq(dimType, dimTypeSet));
        //维度类型id
        Set<String> dimTypeIdSet = dimTypeIdResp.getDimTypeIdSet();
        //未设置维度类型的角色
        QFilter normalFilter = new QFilter("dimtypeid", "=", " ");
        QFilter dimtypeFilter = new QFilter("dimtypeid", "in", dimTypeIdSet);
        dimtypeFilter = dimtypeFilter.or(normalFilter);
        return dimtypeFilter;
    }


    /**
     * 按管理员所管辖的维度对象生成过滤条件
     */
    public static QFilter getDimObjQfilter(Map<String, Object> paramMap) {
        // Needs a map and a dimObjIdField entry; otherwise null. When the switch is off the result
        // is also null.
        if (null == paramMap) {
            return null;
        }
        Object dimObjIdField = paramMap.get("dimObjIdField");
        if (null == dimObjIdField) {
            return null;
        }
        QFilter qfilter = null;
        boolean enableJustShowAdminCharged = (null == paramMap.get("enableJustShowAdminCharged") ?
            PermCommonUtil.isEnableJustShowAdminCharged() :
            (boolean) paramMap.get("enableJustShowAdminCharged"));
        if (enableJustShowAdminCharged) {

            String dimObjIdFieldStr = (String) dimObjIdField;
            // The dimension type defaults to bos_org, and the user defaults to the logged-in user
            // unless the map supplies a Long userId.
            String dimType = (null == paramMap.get("dimType") ? "bos_org" : (String) paramMap.get("dimType"));
            Long currUserId = (null == paramMap.get("userId") ? RequestContext.get().getCurrUserId()
                : (Long) paramMap.get("userId"));
            GetHasPermPermCtrlObjResp hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, currUserId, null, null));
            boolean hasAllDimPerm = hasPermDimResult.isHasAllDimPerm();
            Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();

            // Full coverage of the dimension type means no restriction.
            if (hasAllDimPerm) {
                return qfilter;
            }
            if (null == qfilter) {
                // Only the dimension ids of the permitted Dim objects are kept; an empty set
                // produces an in condition over no values.
                qfilter = new QFilter(dimObjIdFieldStr, "in", hasPermDimSet.stream().map(e -> e.getDimId()).collect(Collectors.toSet()));
            }
        }
        return qfilter;
    }

    /**
     * Builds the organization condition for business roles and merges it through
     * filterList2Qfilter so it can be reached via busiRoleIdField. Returns null when the map or
     * field is missing or when busiRoleOrgFilter gives no condition; showForSpecial is read from
     * the map as a Boolean and passed on.
     */
    public static QFilter getBusiRoleQfilter(Map<String, Object> paramMap) {
        if (null == paramMap) {
            return null;
        }
        Object busiRoleIdFieldObj = paramMap.get("busiRoleIdField");
        if (null == busiRoleIdFieldObj) {
            return null;
        }
        String busiRoleIdField = (String) busiRoleIdFieldObj;
        //为true且当前用户不是管理员时，不添加组织过滤
        boolean showForSpecial = Boolean.TRUE.equals(paramMap.get("showForSpecial"));

        //总的过滤条件
        QFilter finalFilter = null;
        //过滤条件list
        List<QFilter> filterList = new ArrayList<>(10);

        QFilter busiRoleOrgFilter = busiRoleOrgFilter(showForSpecial);
        if (null != busiRoleOrgFilter) {
            filterList.add(busiRoleOrgFilter);
        }
        if (null != filterList && !filterList.isEmpty()) {
            finalFilter = filterList2Qfilter(busiRoleIdField, finalFilter, filterList);
            return finalFilter;
        }
        return finalFilter;
    }

    //合并过滤条件，字段不为id时，以roleIdField作为属性前缀
    private static QFilter filterList2Qfilter(String roleIdField, QFilter finalFilter, List<QFilter> filterList) {
        // Mutates each filter in place: when roleIdField is not id, its property and the
        // properties of the nests returned by getNests(true) get roleIdField plus a dot in front,
        // so with roleIdField role the property dimtypeid becomes role.dimtypeid. The first filter
        // becomes the result and the later ones are attached with and, so the returned object is
        // the first list element itself. The incoming finalFilter is returned unchanged only for
        // an empty list.
        if (null != filterList && !filterList.isEmpty()) {
            for (int i = 0; i < filterList.size(); i++) {
                QFilter qFilter = filterList.get(i);
                if (!Objects.equals("id", roleIdField)) {
                    qFilter.__setProperty(roleIdField + "." + qFilter.getProperty());
                    List<QFilter.QFilterNest> nests = qFilter.getNests(true);
                    if (null != nests && !nests.isEmpty()) {
                        for (QFilter.QFilterNest nest : nests) {
                            QFilter filter = nest.getFilter();
                            filter.__setProperty(roleIdField + "." + filter.getProperty());
                        }
                    }
                }
                if (0 == i) {
                    finalFilter = qFilter;
                } else {
                    finalFilter.and(qFilter);
                }
            }
            return finalFilter;
        }
        return finalFilter;
    }

    //业务角色的组织维度需在管理员所管辖的组织范围内
    private static QFilter busiRoleOrgFilter(boolean showForSpecial) {
        // Non-administrators with showForSpecial set get no organization limit; administrators are
        // limited whatever the flag is.
        long currUserId = RequestContext.get().getCurrUserId();
        //是否为管理员
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if (!adminUser && showForSpecial) {
            return null;
        }
        // 取出管辖的组织
        HasPermOrgResult adminOrgResult = PermissionServiceHelper.getAdminChargeOrg(currUserId, "01", false);
        // 取出管辖的业务单元
        HasPermOrgResult orgUnitResult = PermissionServiceHelper.getAdminChargeOrg(currUserId, "15", false);
        // A restriction is built only when both lookups return results and neither grants all
        // organizations; if either one covers everything, null is returned.
        if (adminOrgResult != null && adminOrgResult.hasAllOrgPerm() == false && orgUnitResult != null && orgUnitResult.hasAllOrgPerm() == false) {
            // The permitted set is the union of both lists, e.g. organizations [1, 2] and business
            // units [2, 3] give {1, 2, 3}.
            Set<Long> chargeOrgIds = new HashSet<>();
            List<Long> hasPermAdminOrgIds = adminOrgResult.getHasPermOrgs();
            List<Long> hasPermOrgUnitIds = orgUnitResult.getHasPermOrgs();
            if (!CollectionUtils.isEmpty(hasPermAdminOrgIds)) {
                chargeOrgIds.addAll(hasPermAdminOrgIds);
            }
            if (!CollectionUtils.isEmpty(hasPermOrgUnitIds)) {
                chargeOrgIds.addAll(hasPermOrgUnitIds);
            }
            //组织在管理组下，或者 非组织维度
            //组织维度过滤：
            QFilter chargeOrgFilter = new QFilter("org_entry.dim_num", "in", chargeOrgIds).and(new QFilter("org_entry.dimentitynum", "=", "bos_org"));
            //非组织维度全范围：
            QFilter otherDimFilter = new QFilter("org_entry.dimentitynum", "!=", "bos_org");
            return chargeOrgFilter.or(otherDimFilter);
        }
        return null;
    }

    /**
     * 获取权限及基础资料管控的过滤条件
     *
     * @param customParam 自定义参数：
     *                    bdCtrl_useOrgIds：使用组织id列表；
     *                    bdCtrl_isRemoveDup：是否去重，默认false
     */
    public static List<QFilter> getPermAndBdCtrlFilter(String checkRightAppId, String formNum, Map<String, Object> customParam) {
        // Replaced by an empty map so the optional parameter lookups below need no null checks.
        if (customParam == null) {
            customParam = new HashMap<>();
        }

        // The form number is resolved to its entity through the form configuration, and the
        // metadata of that entity drives every branch below.
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);

        // With no app id given, permissions are checked against the entity's own app.
        if (StringUtils.isEmpty(checkRightAppId)) {
            checkRightAppId = mainEntityType.getAppId();
        }

        List<QFilter> qFilters = new ArrayList<>();
        IBaseDataService basedataServ = ServiceFactory.getService(IBaseDataService.class);
        PermissionService permService = ServiceFactory.getService(PermissionService.class);

        Long userId = RequestContext.get().getCurrUserId();

        List<Long> useOrgIdList = new ArrayList<>(0);
        Object useOrgIdsParam = customParam.get("bdCtrl_useOrgIds");
        // Only a List value is accepted and its elements are taken as Long ids; anything else
        // leaves an empty list.
        if (useOrgIdsParam instanceof List) {
            useOrgIdList = (List) useOrgIdsParam;
        }
        //保证不重复，去重
        Set<Long> useOrgIdSet = new HashSet<>(useOrgIdList);

        String ENTITYNUM_ASSISTANTDATA = "bos_assistantdata_detail";
        // Assistant data entries skip both base-data and dimension control and get the data rule
        // without dimensions further down.
        boolean isAssistantDataFlag = ENTITYNUM_ASSISTANTDATA.equals(entityNum);

        //需要做基础数据管控
        Boolean checkBaseDataCtrl = basedataServ.checkBaseDataCtrl(entityNum);
        // A null answer from the base-data service is treated as no base-data control.
        boolean isCheckBaseDataFlag = Boolean.TRUE.equals(checkBaseDataCtrl);
        if (isCheckBaseDataFlag) {
            boolean isRemoveDup = false;
            Object isRemoveDupParam = customParam.get("bdCtrl_isRemoveDup");
            // Only a Boolean value is honored; otherwise duplicates are kept.
            if (isRemoveDupParam instanceof Boolean) {
                isRemoveDup = (boolean) isRemoveDupParam;
            }

            QFilter[] baseDataFilterArr = basedataServ.getBaseDataFilterWithOrgIds(userId, checkRightAppId, entityNum, useOrgIdSet, isRemoveDup);
            if (null != baseDataFilterArr && baseDataFilterArr.length > 0) {
                for (QFilter baseDataFilter : baseDataFilterArr) {
                    // Null array elements are logged as null and still added to the list.
                    String baseDataFilterStr = baseDataFilter == null ? "null" : baseDataFilter.toCurrentString();
                    logger.info("PermFilterUtil.getPermAndBdCtrlFilter()-baseDataFilter:" + baseDataFilterStr);
                    qFilters.add(baseDataFilter);
                }
            }
        }
        //对主业务组织单据加组织维度过滤
        else if (!isAssistantDataFlag) {
            PermissionControlType permCtrlType = mainEntityType.getPermissionControlType();
            boolean ctrlFuncFlag = permCtrlType.isControlFunction();
            String mainDimFieldKey = permCtrlType.getDataDimensionField();
            String assistDimFieldKey = permCtrlType.getDataAssistDimensionField();

            // Dimension control needs the control-function flag plus a main dimension field that
            // is neither empty nor the literal text null.
            boolean needDimCtrlFlag = (ctrlFuncFlag && StringUtils.isNotEmpty(mainDimFieldKey) && !"null".equals(mainDimFieldKey));
            if (needDimCtrlFlag) {
                QFilter mainFilter = null;
                DimensionPermOrgResult hasPermDimObjResult = permService.getAllPermDimObj(userId, checkRightAppId, entityNum, "47150e89000000ac");
                if (hasPermDimObjResult != null) {
                    //1、主维度
                    HasPermOrgResult mainDimResult = hasPermDimObjResult.getMainDimension();
                    if (mainDimResult != null) {
                        // Full access becomes the always-true 1=1 rather than no filter, so a
                        // filter is still added to the list; a null id list becomes empty so the
                        // in condition is still built.
                        if (mainDimResult.hasAllOrgPerm()) {
                            mainFilter = new QFilter("1", "=", 1);
                        } else {
                            List<Long> hasPermOrgs = mainDimResult.getHasPermOrgs();
                            if (hasPermOrgs == null) {
                                hasPermOrgs = new ArrayList<>(0);
                            }
                            mainFilter = new QFilter(mainDimFieldKey, "in", hasPermOrgs);
                        }

                        //2、辅助维度
                        QFilter assistFilter = null;
                        HasPermOrgResult assistDimResult = hasPermDimObjResult.getAssistDimension();
                        if (StringUtils.isNotEmpty(assistDimFieldKey) && assistDimResult != null) {
                            if (assistDimResult.hasAllOrgPerm()) {
                                assistFilter = new QFilter("1", "=", 1);
                            } else {
                                List<Long> hasPermOrgs = assistDimResult.getHasPermOrgs();
                                if (hasPermOrgs == null) {
                                    hasPermOrgs = new ArrayList<>(0);
                                }
                                assistFilter = new QFilter(assistDimFieldKey, "in", hasPermOrgs);
                            }
                            //主、辅维度任一有权即可看到
                            mainFilter = mainFilter.or(assistFilter);
                        }
                        String mainFilterStr = mainFilter == null ? "null" : mainFilter.toCurrentString();
                        logger.info("PermFilterUtil.getPermAndBdCtrlFilter()-mainFilter:" + mainFilterStr);
                        qFilters.add(mainFilter);
                    }
                }
            } else {
                // Without dimension control, an entity with a main organization property gets the
                // permitted-organization filter for that property.
                MainOrgProp mainOrgProp = PermissionFilterUtil.getMainOrgProp(mainEntityType);
                //主业务组织，自动添加主业务组织授权过滤
                if (mainOrgProp != null) {
                    QFilter mainOrgPropFilter = PermissionFilterUtil.getAllPermOrgFilter(mainOrgProp, entityNum, checkRightAppId);
                    qFilters.add(mainOrgPropFilter);
                    String mainOrgPropFilterStr = mainOrgPropFilter == null ? "null" : mainOrgPropFilter.toCurrentString();
                    logger.info("PermFilterUtil.getPermAndBdCtrlFilter()-MainOrgPropFilter:" + mainOrgPropFilterStr);
                }
            }
        }

        // Assistant data gets the data rule without dimensions, passing the raw organization list;
        // other entities get the data rule with organization only when no base-data control
        // applied, so base-data entities receive no data-rule filter here.
        if(ENTITYNUM_ASSISTANTDATA.equals(entityNum)){
            //辅助资料按不含维度的数据规则过滤
            qFilters.add((QFilter) DispatchServiceHelper.invokeBOSServiceByAppId(getAppId(entityNum), "PermissionService", "getDataRuleWithoutDim",
                    new Object[]{userId, checkRightAppId, entityNum, "47150e89000000ac", useOrgIdList}));
        } else if (!isCheckBaseDataFlag) {
            //数据规则过滤
            QFilter dataRuleFilter = (QFilter) DispatchServiceHelper
                    .invokeBOSServiceByAppId(getAppId(entityNum), "PermissionService", "getDataPermWithOrg",
                            new Object[]{userId, checkRightAppId, entityNum, new HashMap<String, Object>(0)});
            qFilters.add(dataRuleFilter);
            String dataRuleFilterStr = dataRuleFilter == null ? "null" : dataRuleFilter.toCurrentString();
            logger.info("PermFilterUtil.getPermAndBdCtrlFilter()-DataRuleFilter:" + dataRuleFilterStr);
        }

        //特殊用户的过滤
        PermResult specialDataPermResult = (PermResult) DispatchServiceHelper
                .invokeBOSServiceByAppId(getAppId(entityNum), "PermissionService", "getSpecialDataPermFilter",
                        new Object[]{userId, checkRightAppId, entityNum, "view"});
        // The special-user filter is added only when the remote call reports success, and its data
        // may itself be null.
        if (specialDataPermResult.isOk()) {
            QFilter specialDataPermFilter = (QFilter) specialDataPermResult.getData();
            qFilters.add(specialDataPermFilter);
            String specialDataPermFilterStr = specialDataPermFilter == null ? "null" : specialDataPermFilter.toCurrentString();
            logger.info("PermFilterUtil.getPermAndBdCtrlFilter()-SpecialDataPermFilter:" + specialDataPermFilterStr);
        }

        // The list keeps each filter separate and may contain null elements; callers combine them.
        return qFilters;
    }

    /**
     * 根据表单编码获取所属应用的编码
     */
    private static String getAppId(String entityNum) {
        // Returns the app number, not its inner id, because the dispatch calls above route by app
        // number; if either lookup comes back blank the result is bos.
        String appInnerId = BizAppServiceHelp.getAppIdByFormNum(entityNum);
        if(StringUtils.isBlank(appInnerId)) {
            //找不到所属应用时默认使用bos
            return "bos";
        }
        String appId = MetadataDao.getAppNumberByAppId(appInnerId);
        if(StringUtils.isBlank(appId)) {
            appId = "bos";
        }
        return appId;
    }

}
