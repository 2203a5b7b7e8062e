/*
 * Answers function-permission questions for a user: whether an item on an entity is granted on a
 * given org or dimension object, which orgs or users hold an item, and which entities the user may
 * open, grouped as a cloud → app → entity JSON tree. Checks start with super-user shortcuts, then
 * go either through the single-business-role path or through the cached user-direct, common-role
 * and business-role services, and forbid grants are always tested before grants. The entity
 * listings share five maps (cloud names, app names, entity names, entity number → id, and cloud →
 * app → entity numbers). Several query helpers fill these maps in turn, and generateJsonStr
 * renders them at the end. The public listing runs under a distributed lock and a compressed cache
 * keyed on the request. All members are static, and the class keeps no state beyond the logger and
 * the key constants.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.cache.BizRoleFunPermService;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.CommRoleFunPermService;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.UserDirectFunPermService;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.FuncPermItem;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.common.util.SHAUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.comrole.get.GetComRoleFuncPermReq;
import kd.bos.permission.model.perm.req.user.GetUidByPermItemReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.service.comrole.ComRoleFuncPermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class FunctionPermission {

	private static final Log log = LogFactory.getLog(FunctionPermission.class);

	/**
	 * Keys of the two-entry map returned by getUserOrgIdSetMap and getUserDimObjIdSetMap. Callers
	 * must read the include-subordinate set and the plain set by these exact strings.
	 */
	private static final String INCLUDESUBORGIDSETKEY = "includeSubOrgIdSetKey";
	private static final String EXCLUDESUBORGIDSETKEY = "excludeSubOrgIdSetKey";
	/**
	 * Fallback locale used when the request context reports an empty language name. It is bound
	 * into SQL as the locale id, so the localized name tables are read in this language.
	 */
	private static final String DEFAULT_LANG = "zh_CN";

	/**
	 * 获取权限控制组织
	 *
	 * @param userId      用户ID
	 * @param checkPermAppId 权限檢查的應用id
	 * @param entityNumber 实体的ID
	 * @param itemid      权限项的ID
	 * @return List<Long> 权限所控组织ID集合
	 */
	public static List<Long> getAllPermissionOrgs(long userId, String checkPermAppId, String entityNumber, String itemid) {
		// Super users, and users that isAdminUser accepts with the argument "10", skip the
		// per-item lookup entirely and receive every org id known to PermCommonUtil.
		if (SuperUserCache.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")) {
			return PermCommonUtil.getAllOrgIds();
		}
		// Delegates to getAllPermOrgs, which reads the "bos_org" dimension from
		// UserHasPermDimObjCache and wraps it in an org result.
		HasPermOrgResult result = getAllPermOrgs(userId, checkPermAppId, entityNumber, itemid);

		// When the result carries the all-org flag, the full org id list from PermCommonUtil is
		// returned instead of the list stored in the result.
		if (result.hasAllOrgPerm())
			return PermCommonUtil.getAllOrgIds();

		return result.getHasPermOrgs();
	}

	/**
	 * 获取组织下的所有下级组织（含本身）
	 *
	 * @param orgId 组织ID
	 *
	 * @return Set<Long> 组织对应所有下级组织ID（含本身）
	 */
	public static Set<Long> getSubOrgIdSet(long orgId) {
		// The single org is passed as a one-element list. The service returns a new list that
		// replaces orgIds, so the input list is not read again afterwards.
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(Long.valueOf(orgId));
		orgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(15L), orgIds, false, true);
		Set<Long> subOrgIdSet = new HashSet<>();
		// Copying into a HashSet drops any id that the service lists more than once. An org with
		// no subordinates yields whatever the service returns for that one id.
		subOrgIdSet.addAll(orgIds);
		return subOrgIdSet;
	}

	/**
	 * 若一个组织添加了包含下级控制，该方法可返回此用户此组织下所有下级组织。否则返回该组织本身(包含exclude的组织)
	 *
	 * @param userId 用户ID
	 *
	 * @return Set<Long> 所有有用户管辖的组织ID（包含includesub 和 exclude 显示）
	 */
	public static Map<String, Set> getUserOrgIdSetMap(long userId) {
		// The two sets are put into the result before they are filled. Every later step clears and
		// refills these same Set objects instead of replacing them, so the map entries stay valid
		// throughout.
		Map<String, Set> result = new HashMap<String, Set>();

		Set<Long> includeSubOrgIdSet = new HashSet<Long>();
		Set<Long> excludeSubOrgIdSet = new HashSet<Long>();
		result.put(INCLUDESUBORGIDSETKEY, includeSubOrgIdSet);
		result.put(EXCLUDESUBORGIDSETKEY, excludeSubOrgIdSet);

		// Two sources feed the sets: the user's direct permission rows restricted to DIM_ORG, and
		// the user's role assignments, which are loaded without a dimension filter.
		Map<Object, DynamicObject> orgMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
				"org,includesuborg",
				new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("dimtype", "=", "DIM_ORG") });
		Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
				"org,includesuborg", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)) });

		if (orgMapInfoFromUserPerm != null && orgMapInfoFromUserPerm.size() > 0) {
			for (Iterator<DynamicObject> iter = orgMapInfoFromUserPerm.values().iterator(); iter.hasNext();) {

				DynamicObject queryResult = iter.next();
				DynamicObject orgObj = queryResult.getDynamicObject("org");
				// Rows whose org reference is empty are skipped, so only assignments that point at
				// an org contribute an id.
				if (orgObj == null) {
					continue;
				}

				boolean includeSubOrg = queryResult.getBoolean("includesuborg");

				// An org flagged includesuborg goes to the include set, otherwise it goes to the
				// exclude set. If one row sets the flag and another does not, the same org can sit
				// in both sets until the final subtraction.
				if (includeSubOrg) {
					includeSubOrgIdSet.add(orgObj.getLong("id"));
				} else {
					excludeSubOrgIdSet.add(orgObj.getLong("id"));
				}
			}
		}

		// Role rows are sorted with exactly the same rule as the direct permission rows. Sources
		// are merged, never prioritized, at this stage.
		if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
			for (Iterator<DynamicObject> iter = orgMapInfoFromUserRole.values().iterator(); iter.hasNext();) {

				DynamicObject queryResult = iter.next();
				DynamicObject orgObj = queryResult.getDynamicObject("org");
				if (orgObj == null) {
					continue;
				}

				boolean includeSubOrg = queryResult.getBoolean("includesuborg");

				if (includeSubOrg) {
					includeSubOrgIdSet.add(orgObj.getLong("id"));
				} else {
					excludeSubOrgIdSet.add(orgObj.getLong("id"));
				}
			}
		}

		// Re-queries bos_org with the gathered ids and enable = "1". The keys of the returned map
		// are the ids of the orgs that are still enabled, and the cast assumes those keys are
		// Long.
		Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				new QFilter[] { new QFilter("id", "in", includeSubOrgIdSet), new QFilter("enable", "=", "1") });

		// The set is cleared only after loadFromCache has already run with it as the filter value.
		// It is then refilled with the enabled ids alone, so disabled orgs drop out.
		includeSubOrgIdSet.clear();

		if (includeSubMap != null && includeSubMap.size() > 0) {
			Set<Object> includeSubSet = includeSubMap.keySet();
			for (Iterator<Object> iter = includeSubSet.iterator(); iter.hasNext();) {
				includeSubOrgIdSet.add((Long) iter.next());
			}
		}

		// The exclude set goes through the same enabled-org filtering as the include set.
		Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
				new QFilter[] { new QFilter("id", "in", excludeSubOrgIdSet), new QFilter("enable", "=", "1") });

		excludeSubOrgIdSet.clear();

		if (excludeSubMap != null && excludeSubMap.size() > 0) {
			Set<Object> excludeSubSet = excludeSubMap.keySet();
			for (Iterator<Object> iter = excludeSubSet.iterator(); iter.hasNext();) {
				excludeSubOrgIdSet.add((Long) iter.next());
			}
		}

		// When an org is in both sets, the include-subordinate assignment wins. Example: a direct
		// row gives org 100 without subordinates and a role row gives org 100 with them, so the
		// result is include {100} and exclude {}.
		excludeSubOrgIdSet.removeAll(includeSubOrgIdSet);

		return result;
	}

	/**
	 * 若一个组织添加了包含下级控制，该方法可返回此用户此组织下所有下级组织。否则返回该组织本身(包含exclude的组织)
	 *
	 * @param userId 用户ID
	 * @param dimType 数据项类型
	 *
	 * @return Set<Long> 所有有用户管辖的组织ID
	 */
	public static Map<String, Set<Long>> getUserDimObjIdSetMap(long userId, String dimType) {
		// Generalizes getUserOrgIdSetMap to any dimension type. Here both the direct rows and the
		// role rows are filtered by dimType, and each id comes from the raw "org_id" property
		// instead of a loaded reference object.
		Map<String, Set<Long>> result = new HashMap<String, Set<Long>>();

		Set<Long> includeSubDimObjIdSet = new HashSet<Long>();
		Set<Long> excludeSubDimObjIdSet = new HashSet<Long>();
		result.put(INCLUDESUBORGIDSETKEY, includeSubDimObjIdSet);
		result.put(EXCLUDESUBORGIDSETKEY, excludeSubDimObjIdSet);

		Map<Object, DynamicObject> dimObjMapInfoFromUserPerm = BusinessDataServiceHelper.loadFromCache("perm_userperm",
				"org,includesuborg", new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)),
						new QFilter("dimtype", "=", dimType) });
		Map<Object, DynamicObject> orgMapInfoFromUserRole = BusinessDataServiceHelper.loadFromCache("perm_userrole",
				"org,includesuborg",
				new QFilter[] { new QFilter("user", "=", Long.valueOf(userId)), new QFilter("dimtype", "=", dimType) });
		Long dimObjId;
		boolean includeSubDimObj;

		if (dimObjMapInfoFromUserPerm != null && dimObjMapInfoFromUserPerm.size() > 0) {
			for (Iterator<DynamicObject> iter = dimObjMapInfoFromUserPerm.values().iterator(); iter.hasNext();) {

				DynamicObject queryResult = iter.next();
				// A null id is skipped. Otherwise the includesuborg flag decides the target set,
				// with the same rule as the org-only variant.
				dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null) {
					continue;
				}

				includeSubDimObj = queryResult.getBoolean("includesuborg");

				if (includeSubDimObj) {
					includeSubDimObjIdSet.add(dimObjId);
				} else {
					excludeSubDimObjIdSet.add(dimObjId);
				}
			}
		}

		if (orgMapInfoFromUserRole != null && orgMapInfoFromUserRole.size() > 0) {
			for (Iterator<DynamicObject> iter = orgMapInfoFromUserRole.values().iterator(); iter.hasNext();) {

				DynamicObject queryResult = iter.next();
				dimObjId = queryResult.getLong("org_id");
				if (dimObjId == null) {
					continue;
				}

				includeSubDimObj = queryResult.getBoolean("includesuborg");

				if (includeSubDimObj) {
					includeSubDimObjIdSet.add(dimObjId);
				} else {
					excludeSubDimObjIdSet.add(dimObjId);
				}
			}
		}

		// Enabled-state filtering against bos_org runs only when the dimension is an org type
		// ("DIM_ORG" or "bos_org"). Ids of any other dimension are kept exactly as gathered.
		if (dimType.equals("DIM_ORG") || dimType.equals("bos_org")) {
			Map<Object, DynamicObject> includeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
					new QFilter[] { new QFilter("id", "in", includeSubDimObjIdSet), new QFilter("enable", "=", "1") });

			includeSubDimObjIdSet.clear();

			if (includeSubMap != null && includeSubMap.size() > 0) {
				Set<Object> includeSubSet = includeSubMap.keySet();
				for (Iterator<Object> iter = includeSubSet.iterator(); iter.hasNext();) {
					includeSubDimObjIdSet.add((Long) iter.next());
				}
			}

			Map<Object, DynamicObject> excludeSubMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id",
					new QFilter[] { new QFilter("id", "in", excludeSubDimObjIdSet), new QFilter("enable", "=", "1") });

			excludeSubDimObjIdSet.clear();

			if (excludeSubMap != null && excludeSubMap.size() > 0) {
				Set<Object> excludeSubSet = excludeSubMap.keySet();
				for (Iterator<Object> iter = excludeSubSet.iterator(); iter.hasNext();) {
					excludeSubDimObjIdSet.add((Long) iter.next());
				}
			}
		}

		// The include-over-exclude precedence applies to every dimension type, whether or not the
		// enabled filter ran.
		excludeSubDimObjIdSet.removeAll(includeSubDimObjIdSet);

		return result;
	}

	/**
	 * 单一业务角色模式下的权限校验：先校验业务角色的组织范围，再依次查业务角色禁用权限、业务角色权限、
	 * 业务角色关联的通用角色权限。
	 *
	 * @param userId      用户ID
	 * @param checkPermOrgId      组织ID
	 * @param checkPermAppId 權限檢查的應用id
	 * @param entityNumber        实体的ID
	 * @param itemid      权限項ID
	 * @return 1 有权限，0 无权限
	 */
	public static int checkBySingleBizRole(long userId, long checkPermOrgId, String checkPermAppId, String entityNumber, String itemid) {
		// Only the user's currently selected business role is consulted. An empty id means no role
		// is selected, and the answer is 0 before any query runs.
		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);

		if (bizRoleId.equals("")) {
			return 0;
		}
		// 校验业务角色的组织范围内是否有该组织
		String dimObjFieldKey = PermCommonUtil.getCheckPermDimObjFieldKey(entityNumber);
		if (dimObjFieldKey != null && checkPermOrgId != 0) {
			StringBuilder sql = new StringBuilder();
			sql.append("select a.forgid,a.fisincludesuborg from t_perm_bizroleorg a ");
			sql.append("where a.fid= ? ");
			Object[] filters = new Object[] { Long.parseLong(bizRoleId) };
			// Builds a map from each org in the role's scope to its include-subordinate flag, read
			// from t_perm_bizroleorg for this role id.
			Map<Long, String> orgMap = (Map) DB.query(DBRoute.permission, sql.toString(), filters, rs -> {
				Map ids = new HashMap(16);
				while (rs.next()) {
					Long id = Long.valueOf(rs.getLong(1));
					String isIncludeSubOrg = rs.getString(2);
					ids.put(id, isIncludeSubOrg);
				}
				return ids;
			});
			List<Long> orgList = new ArrayList<>(10);
			List<Long> orgIncludeSub = new ArrayList<>(10);
			// Every scoped org goes into orgList. Orgs whose flag equals "1" also go into
			// orgIncludeSub, the candidates for covering descendant orgs.
			for (Entry<Long, String> org : orgMap.entrySet()) {
				if (org.getValue().equals("1")) {
					orgIncludeSub.add(org.getKey());
				}
				orgList.add(org.getKey());
			}
			boolean isExist = false;
			// A direct scope match is enough. Otherwise the org is accepted when any of its
			// superiors, taken from the org view configured for this app and entity, is a scoped
			// include-subordinate org. Example: scope {10:"1"}, check org 12, superiors of 12
			// contain 10, so isExist is true.
			if(!orgList.contains(checkPermOrgId)){
				// 传入的组织不在已选组织中时，看其上级组织是否为包含下级的已选组织
				String orgViewType = new PermissionServiceImpl().queryViewSchemeCfg(checkPermAppId, entityNumber)
						.toString();
				List<Long> superiorOrgs = OrgUnitServiceHelper.getSuperiorOrgs(orgViewType, checkPermOrgId);
				for (Long orgIncludeSubId: orgIncludeSub){
					if(superiorOrgs.contains(orgIncludeSubId)){
						isExist=true;
						break;
					}
				}
			}else {
				isExist = true;
			}
			// An org outside the role's scope yields 0 without looking at any item grant.
			if(!isExist){
				return 0;
			}
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select a.fid from t_perm_bizroledisperm a ");
		sql.append("where a.fid = ? ");
		sql.append("and a.fbizappid = ? ");
		sql.append("and a.fentitytypeid = ? ");
		sql.append("and a.fpermitemid = ? ");

		// One parameter array serves all three queries below. Each query's placeholders follow the
		// same order: role id, app id, entity number, item id.
		Object[] filters = { StringUtils.isEmpty(bizRoleId) ? 0L : Long.parseLong(bizRoleId), checkPermAppId, entityNumber, itemid };

		// ResultSet::next serves as the result handler, so the query answers true exactly when at
		// least one matching row exists.
		boolean isDisPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

		// A forbid on the business role is checked first and overrides any grant from the role or
		// its common roles.
		if (isDisPerm) {
			return 0;
		}

		// The builder is reset and reused. The grant query is built with the same placeholder
		// order, so the same filters array still fits.
		sql.setLength(0);
		sql.append("select a.fid from t_perm_bizroleperm a ");
		sql.append("where a.fid =? ");
		sql.append("and a.fbizappid = ? ");
		sql.append("and a.fentitytypeid = ? ");
		sql.append("and a.fpermitemid = ? ");

		boolean isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

		if (isPerm) {
			return 1;
		}

		sql.setLength(0);

		// Last source: common roles attached to the business role, counted only when the role is
		// enabled (fenable '1') and its permission detail lists this app, entity and item.
		sql.append("select a.froleid from t_perm_bizrolecomrole a ");
		sql.append("join t_perm_role b on a.froleid=b.fid ");
		sql.append("join t_perm_rolepermdetial d on b.fid=d.froleid ");
		sql.append("where a.fid =? ");
		sql.append("and b.fenable = '1' ");
		sql.append("and d.fbizappid = ? ");
		sql.append("and d.fentitytypeid = ? ");
		sql.append("and d.fpermitemid = ? ");

		isPerm = DB.query(DBRoute.permission, sql.toString(), filters, ResultSet::next);

		if (isPerm) {
			return 1;
		}
		return 0;
	}

	/**
	 * 校验用户在指定数据对象上是否拥有实体的指定权限项。
	 * 超级用户直接有权限；启用单一业务角色时按业务角色校验；
	 * 否则禁用权限优先：先查用户直接禁用和业务角色禁用，再查用户直接授权、通用角色和业务角色授权。
	 *
	 * @param userId         用户ID
	 * @param orgViewName    组织视图number，为空时按实体获取
	 * @param dimObjType     数据(组织)类型，为空时按实体获取
	 * @param dimObjId       数据对象ID，为0时判断是否在任一数据对象上有权限
	 * @param checkPermAppId 権限檢查的応用id
	 * @param entityNumber   实体的ID
	 * @param itemid         权限項ID
	 * @return 1 有权限，0 无权限
	 */
	public static int check(long userId, String orgViewName, String dimObjType, long dimObjId, String checkPermAppId, String entityNumber,
			String itemid) {
		// 超级用户
		if (SuperUserCache.isSuperUser(userId)) {
			// Super users are answered before the single-business-role switch, so they never
			// depend on a selected role.
			return 1;
		}

		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		// In single-business-role mode the whole decision is delegated. orgViewName and dimObjType
		// are ignored, and dimObjId is treated as the org to check.
		if (enableSingleBizRole) {
			return checkBySingleBizRole(userId, dimObjId, checkPermAppId, entityNumber, itemid);
		}

		// An empty dimension type or org view is filled in from the entity's own configuration
		// before any branch is chosen.
		if (StringUtils.isEmpty(dimObjType)) {
			dimObjType = PermCommonUtil.getDimTypeByEntityNum(entityNumber);
		}
		if (StringUtils.isEmpty(orgViewName)) {
			orgViewName = PermCommonUtil.getPermOrgFuncId(entityNumber);
		}
		// 未传数据对象时，看是否在任一数据对象上有权限
		if (dimObjId == 0 && !"DIM_NULL".equals(dimObjType)) {
			return hasPermDimObjAppointPerm(userId, orgViewName, dimObjType, checkPermAppId, entityNumber, itemid);
		}

		// Dimension-less entities: a forbid from the user's direct grants or from a business role
		// returns 0 even when a common role grants the item. Common roles contribute grants only,
		// never forbids.
		if ("DIM_NULL".equals(dimObjType)) {
			if (UserDirectFunPermService.cacheCheckDisPermWithOutOrg(userId, checkPermAppId, entityNumber,
					itemid) == 1
					|| BizRoleFunPermService.cacheCheckDisPermWithOutOrg(userId, checkPermAppId, entityNumber,
							itemid) == 1) {
				return 0;
			}
			if (UserDirectFunPermService.cacheCheckPermissionWithOutOrg(userId, checkPermAppId, entityNumber,
					itemid) == 1
					|| CommRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, checkPermAppId, entityNumber,
							itemid) == 1
					|| BizRoleFunPermService.cacheCheckPermissionWithOutOrg(userId, checkPermAppId, entityNumber,
							itemid) == 1) {
				return 1;
			}
		} else if ("DIM_ORG".equals(dimObjType) || "bos_org".equals(dimObjType)) {
			if (UserDirectFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewName, checkPermAppId,
					entityNumber, itemid) == 1
					|| BizRoleFunPermService.cacheCheckDisPermWithOrg(userId, dimObjId, orgViewName, checkPermAppId,
							entityNumber, itemid) == 1) {
				return 0;
			}

			if (UserDirectFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewName, checkPermAppId,
					entityNumber, itemid) == 1
					|| CommRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewName, checkPermAppId,
							entityNumber, itemid) == 1
					|| BizRoleFunPermService.cacheCheckPermissionWithOrg(userId, dimObjId, orgViewName,
							checkPermAppId, entityNumber, itemid) == 1) {
				return 1;
			}
		} else {
			// Every other dimension type uses the services keyed by dimObjType. The forbid-first
			// order is the same as in the other branches.
			if (UserDirectFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimObjType, checkPermAppId,
					entityNumber, itemid) == 1
					|| BizRoleFunPermService.cacheCheckDisPermWithDim(userId, dimObjId, dimObjType, checkPermAppId,
							entityNumber, itemid) == 1) {
				return 0;
			}

			if (UserDirectFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimObjType, checkPermAppId,
					entityNumber, itemid) == 1
					|| CommRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimObjType, checkPermAppId,
							entityNumber, itemid) == 1
					|| BizRoleFunPermService.cacheCheckPermissionWithDim(userId, dimObjId, dimObjType, checkPermAppId,
							entityNumber, itemid) == 1) {
				return 1;
			}
		}

		// Reached when no source forbids or grants in the chosen branch, so no grant means no
		// permission.
		return 0;
	}

	/**
	 * 未指定数据对象时，判断用户是否在某个数据对象上拥有指定权限：
	 * 有权限的数据对象集合中存在不在禁用集合中的对象即视为有权限。
	 */
	private static int hasPermDimObjAppointPerm(long userId, String orgViewName, String dimObjType,
			String checkPermAppId, String entityNumber, String itemid) {
		// The first suitable type is used only for the user's direct grants. The second is used
		// for common roles, business roles and both forbid sources.
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimObjType);
		String userDirectType = suitableDimType[0];
		String otherType = suitableDimType[1];

		// Maps an object id to "1" when subordinates are included and "0" otherwise. The three
		// grant sources are merged into this one map.
		Map<Long, String> hasPermOrgs = new HashMap<>(16);
		// 1、对于有权限的组织 获取直接授权给用户的权限组织，获取的组织有包含子组织的则添加所有子组织
		Map<Long, String> directHasPermOrgs = DirectAuthorizeHelper.cacheGetHasPermDimObj(userId, userDirectType,
				checkPermAppId, entityNumber, itemid);
		hasPermOrgs.putAll(directHasPermOrgs);
		Map<Long, String> commonRoleHasPermOrgs = CommRoleFunPermService.cacheGetHasPermDimObj(userId, otherType,
				checkPermAppId, entityNumber, itemid);
		// Merge rule: a new id is inserted, an existing "0" is upgraded to "1", and an existing
		// "1" is never downgraded. Example: direct {5:"0"} plus common role {5:"1", 7:"0"} gives
		// {5:"1", 7:"0"}.
		for (Entry<Long, String> commonRoleEntry : commonRoleHasPermOrgs.entrySet()) {
			Long key = commonRoleEntry.getKey();
			String newValue = commonRoleEntry.getValue();
			String oldValue = hasPermOrgs.get(key);
			if (!StringUtils.isEmpty(oldValue)) {
				// 已存在时，若原值不包含下级而新值包含下级，则以包含下级为准
				if ("0".equals(oldValue) && "1".equals(newValue)) {
					hasPermOrgs.put(key, newValue);
				}
			} else {
				hasPermOrgs.put(key, newValue);
			}
		}
		Map<Long, String> bizRoleHasPermOrgs = BizRoleFunPermService.cacheGetHasPermDimObj(userId, otherType,
				checkPermAppId, entityNumber, itemid);
		// Business-role grants are merged with the same upgrade-only rule. The order of the three
		// merges therefore does not change the result.
		for (Entry<Long, String> bizRoleEntry : bizRoleHasPermOrgs.entrySet()) {
			Long key = bizRoleEntry.getKey();
			String newValue = bizRoleEntry.getValue();
			String oldValue = hasPermOrgs.get(key);
			if (!StringUtils.isEmpty(oldValue)) {
				// 已存在时，若原值不包含下级而新值包含下级，则以包含下级为准
				if ("0".equals(oldValue) && "1".equals(newValue)) {
					hasPermOrgs.put(key, newValue);
				}
			} else {
				hasPermOrgs.put(key, newValue);
			}
		}

		List<Long> orgIds = new ArrayList<>(1);
		List<Long> allSubordinateOrgs = new ArrayList<>(10);
		Set<Long> hasPermOrgsResult = new HashSet<>(16);
		// Ids flagged "1" are collected for subordinate expansion, and all other ids go straight
		// into the result set. The "1" ids themselves are not added here, so their presence
		// depends on what getAllSubordinateOrgs returns.
		for (Entry<Long, String> hasPermEntry : hasPermOrgs.entrySet()) {
			Long key = hasPermEntry.getKey();
			String value = hasPermEntry.getValue();
			if ("1".equals(value)) {
				orgIds.add(key);
			} else {
				hasPermOrgsResult.add(key);
			}
		}
		// 计算包含下级的有权限组织的所有下级组织
		if (!CollectionUtils.isEmpty(orgIds)) {
			// Expansion is skipped when there is nothing to expand, and allSubordinateOrgs then
			// stays an empty list.
			allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewName, orgIds, true, true);
		}
		hasPermOrgsResult.addAll(allSubordinateOrgs);

		// 2、对于无权限组织 获取直接禁用授权给用户的权限组织，获取的组织有包含子组织的则添加所有子组织
		// 禁用组织取用户直接禁用和业务角色禁用的并集
		Map<Long, String> disPermOrgs = new HashMap<>(16);
		Map<Long, String> userDisPermOrgs = UserDirectFunPermService.cacheGetDisPermDimObj(userId, otherType,
				checkPermAppId, entityNumber, itemid);
		disPermOrgs.putAll(userDisPermOrgs);
		Map<Long, String> bizRoledisPermOrgs = BizRoleFunPermService.cacheGetDisPermDimObj(userId, otherType,
				checkPermAppId, entityNumber, itemid);
		for (Entry<Long, String> bizRoledisEntry : bizRoledisPermOrgs.entrySet()) {
			Long key = bizRoledisEntry.getKey();
			String newValue = bizRoledisEntry.getValue();
			String oldValue = disPermOrgs.get(key);
			if (!StringUtils.isEmpty(oldValue)) {
				// 已存在时，若原值不包含下级而新值包含下级，则以包含下级为准
				if ("0".equals(oldValue) && "1".equals(newValue)) {
					disPermOrgs.put(key, newValue);
				}
			} else {
				disPermOrgs.put(key, newValue);
			}
		}
		// The two lists are cleared and reused for the forbid side. The granted result set has
		// already copied their contents.
		orgIds.clear();
		allSubordinateOrgs.clear();
		Set<Long> disPermOrgsResult = new HashSet<Long>(16);
		for (Entry<Long, String> disPermEntry : disPermOrgs.entrySet()) {
			Long key = disPermEntry.getKey();
			String value = disPermEntry.getValue();
			if ("1".equals(value)) {
				orgIds.add(key);
			} else {
				disPermOrgsResult.add(key);
			}
		}
		// 计算包含下级的禁用组织的所有下级组织
		if (!CollectionUtils.isEmpty(orgIds)) {
			allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(orgViewName, orgIds, true, true);
		}
		disPermOrgsResult.addAll(allSubordinateOrgs);

		// 3. 有权限的组织集合大于禁用组织的集合，那么存在组织有权限，判断有，否则无权限
		// 存在非交集，约定有权限
		if (hasPermOrgsResult.size() > disPermOrgsResult.size()) {
			return 1;
		} else {
			if (!(hasPermOrgsResult.containsAll(disPermOrgsResult) || disPermOrgsResult.containsAll(hasPermOrgsResult))) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * 不指定组织视图的权限校验
	 *
	 * @param userId         用户ID
	 * @param dimObjType     数据(组织)类型
	 * @param dimObjIds      数据对象ID
	 * @param checkPermAppId 権限檢查的応用id
	 * @param entityNumber   实体的ID
	 * @param itemid         权限項ID
	 * @return 1 有权限，0 无权限
	 */
	public static int check(long userId, String dimObjType, long dimObjIds, String checkPermAppId, String entityNumber,
			String itemid) {
		// Passes a null org view, so check derives the view from the entity's configuration.
		return check(userId, null, dimObjType, dimObjIds, checkPermAppId, entityNumber, itemid);
	}
	
	/**
	 * Returns app runtime id → localized app name for one locale. appIdQuerySetStr holds ids
	 * joined by "','", so wrapping it in quotes yields a quoted IN list. Example: {a,b} becomes in
	 * ('a','b').
	 */
	private static Map<String, String> getAllAppInfo(String localeId, String appIdQuerySetStr) {
		Map<String, String> result = new HashMap<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT t1.fid appid, t1.fappid appnum, t2.FNAME appname ");
		sql.append("FROM t_meta_appruntime t1 ");
		sql.append("INNER JOIN t_meta_appruntime_l t2 ON (t1.fappid = t2.fappid and flocaleid = '").append(localeId)
				.append("') ");
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			sql.append(" where t1.fid in ('").append(appIdQuerySetStr).append("') ");
		}
		// The iterator is null-checked, and the DataSet is closed in finally whether or not the
		// loop completes.
		DataSet ds = DB.queryDataSet("FunctionPermission_getAllAppInfo", DBRoute.meta, sql.toString(), null);
		try {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row data = rowIterator.next();
				String appid = data.getString("appid");
				String appname = data.getString("appname");
				result.put(appid, appname);
			}
		} finally {
			if (ds != null)
				ds.close();
		}
		return result;
	}

	/**
	 * Returns entity number → localized entity name. Model types are bound as parameters through
	 * inPlaceholders, while app ids are written into the SQL text in the same quoted-list form as
	 * getAllAppInfo.
	 */
	private static Map<String, String> getAllEntityInfo(String localeId, String modelTypeSetStr,
			String appIdQuerySetStr) {
		Map<String, String> result = new HashMap<>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT t1.fid entitynum, t1.fdentityid entityid, t2.fname entityname");
		sql.append(" FROM t_meta_mainentityinfo t1 ");
		sql.append(" inner join t_meta_mainentityinfo_l t2 on (t1.fid = t2.fid and t2.flocaleid ='")
				.append(localeId).append("') ");
		sql.append(" WHERE 1=1 ");

		List<Object> params = new ArrayList<>(8);
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			sql.append(" AND fmodeltype IN (").append(inPlaceholders(modelTypeSetStr, params)).append(") ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			sql.append(" AND t1.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		DataSet ds = DB.queryDataSet("FunctionPermission_getAllEntityInfo", DBRoute.meta, sql.toString(),
				params.toArray());
		try {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row data = rowIterator.next();
				String entityNum = data.getString("entitynum");
				String entityName = data.getString("entityname");
				result.put(entityNum, entityName);
			}
		} finally {
			if (ds != null)
				ds.close();
		}
		return result;
	}

	/**
	 * Turns a "','"-joined string back into one bind value per piece and returns the matching "?"
	 * list. Example: "BillFormModel','BaseFormModel" appends two values and returns "?,?". The
	 * limit -1 keeps empty trailing pieces, so the placeholder count always matches. Values are
	 * appended in call order, so every parameter for an earlier placeholder must already be in the
	 * list.
	 */
	private static String inPlaceholders(String joinedValues, List<Object> params) {
		String[] values = joinedValues.split("','", -1);
		Collections.addAll(params, values);
		return String.join(",", Collections.nCopies(values.length, "?"));
	}

	/**
	 * Renders the shared maps as a JSON array of clouds, each with a "children" array of apps,
	 * each with a "children" array of entities carrying "id", "name" and "fid". A null or empty
	 * relation map yields "[]".
	 */
	private static String generateJsonStr(Map<String, String> cloudMap, Map<String, String> appMap,
			Map<String, String> entityMap, Map<String, String> entityNumIdMap,
			Map<String, Map<String, Set<String>>> map) {
		List<JSONObject> allList = new ArrayList<>(100);
		if (map == null || map.isEmpty()) {
			return JSON.toJSONString(allList);
		}
		Map<String, String> cloudIdAndNum = CloudHelper.getCloudIdAndNum();
		Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
		for (Entry<String, Map<String, Set<String>>> cloudEntry : map.entrySet()) {
			JSONObject cloudObj = new JSONObject();
			String cloudId = cloudEntry.getKey();
			// Cloud names come from CloudHelper's name map, then from the cloud number, then from
			// the id itself. Entries with an empty cloud id are dropped along with their apps.
			String cloudName = allCloudIdNameMap.get(cloudId);

			if (StringUtils.isEmpty(cloudId)) {
				continue;
			}
			cloudObj.put("id", cloudId);

			if (StringUtils.isEmpty(cloudName)) {
				String cloudNum = cloudIdAndNum.get(cloudId);
				if (StringUtils.isEmpty(cloudNum)) {
					cloudName = cloudId;
				} else {
					cloudName = cloudNum;
				}
			}
			cloudObj.put("name", cloudName);

			List<JSONObject> appList = new ArrayList<>(100);

			Map<String, Set<String>> appInfo = cloudEntry.getValue();
			for (Entry<String, Set<String>> appEntry : appInfo.entrySet()) {
				JSONObject appObj = new JSONObject();
				String appId = appEntry.getKey();
				// The app name is looked up in appMap first. A missing name is fetched through
				// getAppName and written back into the caller's appMap. Entries with an empty app
				// key, null included, are skipped.
				String appName = appMap.get(appId);

				if (StringUtils.isEmpty(appId)) {
					continue;
				}
				appObj.put("id", appId);

				String appNameFromMap = appMap.get(appId);
				if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
					String appRuntimeName = getAppName(appId);
					if (StringUtils.isNotEmpty(appRuntimeName)) {
						appName = appRuntimeName;
					}
					appMap.put(appId, appName); // 缓存一下，后面不用重复获取
				}
				// Reached when neither the map nor the runtime metadata produced a name, so the
				// JSON always carries a non-empty app name.
				if (StringUtils.isEmpty(appName)) {
					appName = "appName_NotFound";
				}
				appObj.put("name", appName);

				List<JSONObject> entityList = new ArrayList<>(200);
				Set<String> entityInfo = appEntry.getValue();
				for (String entityNum : entityInfo) {
					JSONObject entityObj = new JSONObject();
					if (StringUtils.isEmpty(entityNum)) {
						continue;
					}
					entityObj.put("id", entityNum);

					// The entity name falls back to the entity number, and "fid" is whatever
					// entityNumIdMap holds for that number.
					String entityName = entityMap.get(entityNum);
					if (StringUtils.isEmpty(entityName)) {
						entityName = entityNum;
					}
					entityObj.put("name", entityName);

					String entityId = entityNumIdMap.get(entityNum);
					entityObj.put("fid", entityId);

					entityList.add(entityObj);
				}
				appObj.put("children", entityList);
				appList.add(appObj);
			}

			cloudObj.put("children", appList);
			allList.add(cloudObj);
		}
		return JSON.toJSONString(allList);
	}

	@Deprecated
	public static String getSuperUserUsableEntitiesInfo(final Map<String, String> cloudMap,
			final Map<String, String> appMap, final Map<String, String> entityMap) {
		// Deprecated convenience overload that passes null relation and id maps, which the target
		// method replaces with fresh local ones.
		return getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap);
	}

	@Deprecated
	public static String getSuperUserUsableEntitiesInfo(final Map<String, Map<String, Set<String>>> allRelMap,
			Map<String, String> entityNumIdMap, final Map<String, String> cloudMap, final Map<String, String> appMap,
			final Map<String, String> entityMap) {
		// Uses the default three model types and no app filters, joined with "','" into the format
		// inPlaceholders splits again.
		Set<String> modelTypeSet = Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel");
		String modelTypeSetStr = null != modelTypeSet && !modelTypeSet.isEmpty() ? String.join("','", modelTypeSet)
				: "";
		return getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap, appMap, entityMap, modelTypeSetStr,
				"", "", null);
	}

	/**
	 * Lists every entity reachable from a deployed app, for super users. Form-to-app links from
	 * t_meta_bizunitrelform are unioned with published object-to-app links, joined to non-template
	 * FTYPE '0' entity designs with localized names, then joined to deployed apps with cloud
	 * names. Passing the relation and id maps lets results from an earlier admin listing merge
	 * into the same tree.
	 */
	public static String getSuperUserUsableEntitiesInfo(Map<String, Map<String, Set<String>>> allRelMap,
			Map<String, String> entityNumIdMap, final Map<String, String> cloudMap, final Map<String, String> appMap,
			final Map<String, String> entityMap, String modelTypeSetStr, String appIdQuerySetStr,
			String oriAppIdQuerySetStr, Set<String> appIdQuerySet) {
		String langStr = RequestContext.get().getLang().name();
		if (StringUtils.isEmpty(langStr)) {
			langStr = DEFAULT_LANG;
		}
		// Null maps are replaced with local ones, so a caller that passes null will not see what
		// gets collected there.
		if (entityNumIdMap == null) {
			entityNumIdMap = new HashMap<String, String>();
		}
		if (allRelMap == null) {
			allRelMap = new HashMap<>();
		}
		// The prefix makes every DataSet query name in this method unique and traceable.
		String algoKeyPrefix = FunctionPermission.class.getName() + ".getSuperUserUsableEntitiesInfo.";

		StringBuilder bizUnitRelFormSb = new StringBuilder();
		bizUnitRelFormSb.append(" SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform ");
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			bizUnitRelFormSb.append(" where fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder bizObjAppSb = new StringBuilder();
		// Published object links are filtered by original app ids, while the other queries use the
		// full id set that includes extension apps.
		bizObjAppSb.append(" SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp ");
		if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
			bizObjAppSb.append(" where fbizappid in ('").append(oriAppIdQuerySetStr).append("') ");
		}

		StringBuilder entityDesignSb = new StringBuilder();
		entityDesignSb.append(" select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entityDesignSb.append(" where fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder entSb = new StringBuilder();
		entSb.append("select entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name");
		entSb.append(" from t_meta_entitydesign entd ");
		entSb.append(" INNER JOIN t_meta_mainentityinfo_l entdl ON (entdl.FID = entd.FNUMBER and entdl.FLOCALEID = ?) ");
		entSb.append(" where entd.FISTEMPLATE = '0' ");
		entSb.append(" AND entd.FTYPE = '0' ");
		List<Object> entParams = new ArrayList<>(8);
		entParams.add(langStr);
		// 根据字段 modeltype 过滤
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			entSb.append(" AND entd.FMODELTYPE IN(").append(inPlaceholders(modelTypeSetStr, entParams)).append(") ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entSb.append(" AND entd.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		// 查询出应用云名称信息
		StringBuilder cloudAppSb = new StringBuilder(500);
		cloudAppSb.append("select cloudl.fid cloud_id, cloudl.fname cloud_name, ");
		cloudAppSb.append(" app.FID app_id, b.fname app_name");
		cloudAppSb.append(" from t_meta_bizapp app ");
		cloudAppSb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ");
		cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ");
		cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
		cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' ");
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			cloudAppSb.append(" and app.FID in ('").append(appIdQuerySetStr).append("') ");
		}

		// The nested try-with-resources closes every intermediate DataSet in reverse order,
		// including when the return inside the innermost block exits early.
		try (DataSet bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
				bizUnitRelFormSb.toString())) {
			try (DataSet bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
					bizObjAppSb.toString())) {
				try (DataSet entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
						entityDesignSb.toString())) {
					// Joins published entity numbers to design ids, so these rows have the same
					// (app id, form id) shape as the unit-form rows. The union that follows is
					// read through the first DataSet's burf_* column names.
					try (DataSet bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
							.on("entapp_entnum", "ent_num").select(new String[] { "entapp_appid", "ent_id" }).finish()) {
						try (DataSet appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS)) {
							try (DataSet entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, entSb.toString(),
									entParams.toArray())) {
								// Joins app-form pairs to the filtered entity designs by design
								// id. Forms that fail the template, type, model-type or app
								// filters drop out here.
								try (DataSet appEntPermItemDS2 = appEntDS.join(entDS).on("burf_formid", "entd_id")
										.select(new String[] { "burf_appid" },
												new String[] { "entd_id", "entd_num", "entdl_name" })
										.finish()) {
									try (DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS",
											DBRoute.meta, cloudAppSb.toString(),
											new Object[] { langStr, langStr })) {
										try (DataSet finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
												.select(new String[] { "entd_num", "entd_id", "entdl_name" },
														new String[] { "cloud_id", "cloud_name", "app_id", "app_name" })
												.finish()) {

											// Maps extension app ids to original app ids. Entities
											// are grouped under the id this map returns for each
											// app, and generateJsonStr skips any empty or null app
											// key.
											Map<String, String> extAppAndOrgnlAppRel = AppHelper
													.getExtAppAndOrgnlAppRel(appIdQuerySet);

											while (finalDS.hasNext()) {
												Row row = finalDS.next();
												String cloudId = row.getString("cloud_id");
												String cloudName = row.getString("cloud_name");
												String appId = row.getString("app_id");
												String appName = row.getString("app_name");
												String entityId = row.getString("entd_id");
												String entityNum = row.getString("entd_num");
												String entityName = row.getString("entdl_name");

												cloudMap.put(cloudId, cloudName);

												// The row's app name is used only when appMap has no
												// name and getAppName returns empty. Whatever is
												// chosen is cached into appMap for later rows.
												String appNameFromMap = appMap.get(appId);
												if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
													String appRuntimeName = getAppName(appId);
													if (StringUtils.isNotEmpty(appRuntimeName)) {
														appName = appRuntimeName;
													}
													appMap.put(appId, appName); // 缓存一下，后面不用重复获取
												}

												String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
												entityMap.put(entityNum, entityName);
												entityNumIdMap.put(entityNum, entityId);

												allRelMap.computeIfAbsent(cloudId, k -> new HashMap<String, Set<String>>())
														.computeIfAbsent(orgnlAppId, k -> new HashSet<String>())
														.add(entityNum);
											}

											return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap,
													allRelMap);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns "" when the metadata lookup throws, and "<appId>_NameNotFound" when the metadata or
	 * its name is missing. Otherwise it returns the localized value. Example: id "abc" without
	 * metadata gives "abc_NameNotFound".
	 */
	private static String getAppName(String appId) {
		AppInfo appInfo = null;
		try {
			appInfo = AppHelper.getMetaAppInfo(appId);
		} catch (Exception e) {
			log.warn(e);
			return "";
		}
		LocaleString name = null;
		if (appInfo == null) {
			log.warn("appId:[" + appId + "] info is null");
		} else {
			name = appInfo.getName();
		}

		String appRuntimeName = null;
		if (name == null) {
			appRuntimeName = appId + "_NameNotFound";
		} else {
			appRuntimeName = name.getLocaleValue();
		}
		return appRuntimeName;
	}

	/**
	 * 获取用户有权限的实体信息（单据、基础资料、平衡表模型）
	 *
	 * @return String
	 */
	public static String getUsableEntitiesInfo(Long userId) {
		// Defaults to the three entity model types with no cloud filter. The need-no-control flag
		// is left at the request's default.
		return getUsableEntitiesInfo(new GetUsableEntitiesInfoReq(userId,
				Sets.newHashSet("BillFormModel", "BaseFormModel", "BalanceModel"), null));
	}

	/**
	 * 获取有权限的实体信息
	 *
	 * @param req 用户ID、模型类型、应用云及是否返回不受功能权限控制的实体等参数
	 */
	public static String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
		// The trace span is closed by try-with-resources. Request and response tags are attached
		// only when the span reports realtime tracing, so serialization cost is paid only then.
		try (EntityTraceSpan span = EntityTracer.create("perm", "getUsableEntitiesInfo")) {
			if (null == req) {
				req = new GetUsableEntitiesInfoReq();
			}
			String usableEntitiesInfoPri = getUsableEntitiesInfoPri(req);
			if (span.isRealtime()) {
				span.addLocaleTag("pUserId", req.getUserId());
				span.addLocaleTag("needReturnNoPermCtrlEnt", req.isNeedReturnNoPermCtrlEnt());
                span.addLocaleTag("req", JSON.toJSONString(req));
                span.addLocaleTag("resp", usableEntitiesInfoPri);
			}
			return usableEntitiesInfoPri;
		}
	}

	/**
	 * The request JSON is captured before the try block so the failure log can always show it.
	 */
	private static String getUsableEntitiesInfoPri(GetUsableEntitiesInfoReq req) {
		DLock lock = null;
		String reqStr = JSON.toJSONString(req);
		try {
			Long userId = req.getUserId();
			Set<String> modelTypeSet = req.getModelTypeSet();
			modelTypeSet = null == modelTypeSet ? new HashSet<>(1) : modelTypeSet;
			// Model types and cloud ids are sorted before going into the key, so equal sets give
			// the same key in any iteration order. Example: user 42, types {BillFormModel,
			// BaseFormModel}, no clouds, flag false, zh_CN gives
			// "42BaseFormModelBillFormModelfalsezh_CN".
			List<String> modelTypeList = modelTypeSet.stream().sorted().collect(Collectors.toList());
			Set<String> cloudIdSet = req.getCloudIdSet();
			cloudIdSet = null == cloudIdSet ? new HashSet<>(1) : cloudIdSet;
			List<String> cloudIdList = cloudIdSet.stream().sorted().collect(Collectors.toList());
			boolean needReturnNoPermCtrlEnt = req.isNeedReturnNoPermCtrlEnt();

			StringBuilder key = new StringBuilder();
			key.append(userId);
			for (String modelType : modelTypeList)
				key.append(modelType);
			for (String cloudId : cloudIdList)
				key.append(cloudId);
			key.append(needReturnNoPermCtrlEnt);
			key.append(RequestContext.get().getLang().name());
			String keyStr = key.toString();

			// The lock name embeds the cache key, so only identical requests wait for each other.
			// The cache miss is then computed once while the others block, and they read the
			// stored value afterwards.
			lock = DLock.create("FunctionPermission/getUsableEntitiesInfo/u/" + keyStr);
			lock.lock();

			String cacheType = CacheMrg.getType4UsableEntities();
			String cacheKey = keyStr;
			String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
			// An empty cache entry triggers the real computation. The result is stored compressed
			// but returned uncompressed, and a hit is decompressed before returning.
			if (StringUtils.isEmpty(cachedStr)) {
				String str = getUsableEntitiesInfoPrivate(req);
				CacheMrg.putCache(cacheType, cacheKey, StrUtil.compress(str));
				return str;
			}
			return StrUtil.uncompress(cachedStr);
		} catch (Exception e) {
			// Any failure, including in the lock or the cache, is logged with the request and
			// turns into an empty JSON array instead of an exception.
			log.warn("FunctionPermission.getUsableEntitiesInfo error， reqStr：{}", reqStr, e);
		} finally {
			// The lock is released only if it was created, and this happens on every path,
			// including the early returns inside the try block.
			if (null != lock) {
				lock.unlock();
			}
		}

		return JSON.toJSONString(new ArrayList<>(1));
	}

	private static String getUsableEntitiesInfoPrivate(GetUsableEntitiesInfoReq req) {
		// Picks the cache type that holds admin information for the current admin mode. It is used
		// only in the new-mode branch below.
		String adminKey = !PermCommonUtil.hasEnableOldAdmin() ? CacheMrg.getType4AdminGroupUser()
				: CacheMrg.getType4AdminUserOld();
		// 按上下文语言获取名称
		String localeId = RequestContext.get().getLang().name();
		if (StringUtils.isEmpty(localeId)) {
			localeId = DEFAULT_LANG;
		}

		Long userId = req.getUserId();
		Set<String> modelTypeSet = req.getModelTypeSet();
		String modelTypeSetStr = null != modelTypeSet && !modelTypeSet.isEmpty() ? String.join("','", modelTypeSet)
				: "";
		Set<String> appIdQuerySet = new HashSet<>(8);
		Set<String> oriAppIdQuerySet = new HashSet<>(8);
		Set<String> cloudIdSet = req.getCloudIdSet();
		// A cloud filter is resolved into two app id sets. appIdQuerySet holds every app in those
		// clouds, extensions included. oriAppIdQuerySet holds each app's masterid when present,
		// otherwise the app's own id. Example: extension "x" with masterid "m" gives {x} and {m}.
		if (null != cloudIdSet && !cloudIdSet.isEmpty()) {
			try (DataSet ds = QueryServiceHelper.queryDataSet("getUsableEntitiesInfoPrivate.getByCloud",
					"bos_devportal_bizapp", "id, masterid",
					new QFilter[] { new QFilter("bizcloud", "in", cloudIdSet) }, null)) {
				while (ds.hasNext()) {
					Row row = ds.next();
					String id = row.getString("id");
					String masterid = row.getString("masterid");
					appIdQuerySet.add(id);
					if (StringUtils.isEmpty(masterid)) {
						oriAppIdQuerySet.add(id);
					} else {
						oriAppIdQuerySet.add(masterid);
					}
				}
			}
			if (appIdQuerySet.isEmpty()) {
				return JSON.toJSONString(new ArrayList<>(1));
			}
		}

		String appIdQuerySetStr = null != appIdQuerySet && !appIdQuerySet.isEmpty()
				? String.join("','", appIdQuerySet)
				: "";
		String oriAppIdQuerySetStr = null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()
				? String.join("','", oriAppIdQuerySet)
				: "";

		/**
		 * allRelMap: Key: 应用云ID, Value: Map Key: 应用ID, Value: 实体标识的set集合
		 */
		Map<String, String> entityNumIdMap = new HashMap<>();
		Map<String, Map<String, Set<String>>> allRelMap = new HashMap<>();
		Map<String, String> cloudMap = new HashMap<>();
		// 按应用过滤
		Map<String, String> appMap = getAllAppInfo(localeId, appIdQuerySetStr);
		// 按模型类型和应用过滤
		Map<String, String> entityMap = getAllEntityInfo(localeId, modelTypeSetStr, appIdQuerySetStr);

		String adminUsableEntitiesInfo = null;
		// In the new admin mode, cached admin info (skipped when empty or "{}") supplies the admin
		// type and group ids. The admin listing runs only when groups exist, and its group DataSet
		// comes from getAdminSys.
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
			if (adminUser) {
				String adminInfoStr = CacheMrg.getCache(adminKey, String.valueOf(userId));
				if (StringUtils.isNotEmpty(adminInfoStr) && !"{}".equalsIgnoreCase(adminInfoStr)) {
					Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
					String adminTypeStr = adminInfo.get("adminType");
					long adminType = Long.parseLong(adminTypeStr);
					Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);

					if (!CollectionUtils.isEmpty(adminGroupIds)) {
						adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap,
								entityNumIdMap, cloudMap, appMap, entityMap, getAdminSys(adminGroupIds),
								modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
					}
				}
			}
		} else {
			// In the old admin mode, a perm_admin record supplies the admin type directly, and no
			// group DataSet is passed, so getAdminFuncPermDS builds one.
			DynamicObject admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", "admintype",
					new QFilter[] { new QFilter("user", "=", userId) });
			if (admin != null) {
				Long adminType = admin.getLong("admintype.id");
				adminUsableEntitiesInfo = getAdminUsableEntitiesInfo(adminType, localeId, allRelMap, entityNumIdMap,
						cloudMap, appMap, entityMap, null, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
			}
		}

		// For super users, entities already collected by an admin listing are merged into the
		// super-user tree. Without them, null maps start fresh trees. Either way the method
		// returns here, so the no-control entity step never runs for super users.
		if (PermissionServiceHelper.isSuperUser(userId)) {
			String superUserUsableEntitiesInfo = null;
			if (StringUtils.isNotEmpty(adminUsableEntitiesInfo)) {
				superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(allRelMap, entityNumIdMap, cloudMap,
						appMap, entityMap, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
			} else {
				superUserUsableEntitiesInfo = getSuperUserUsableEntitiesInfo(null, null, cloudMap, appMap, entityMap,
						modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr, appIdQuerySet);
			}
			return superUserUsableEntitiesInfo;
		}

		String algoKeyPrefix = FunctionPermission.class.getName() + ".getUsableEntitiesInfo.";

		boolean enableSingleBizRole = PermCommonUtil.isEnableSingleBizRole();
		// For non-super users, the role listings below add to the same maps the admin listing may
		// have filled. The final JSON therefore covers both admin and role grants.
		if (enableSingleBizRole) {
			getUsableEntInfoByUserSingleBizRolePerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
					algoKeyPrefix, modelTypeSetStr, appIdQuerySetStr, oriAppIdQuerySetStr);
		} else { // 非单一业务角色
			getUsableEntInfoByUserPerm(userId, entityNumIdMap, allRelMap, cloudMap, appMap, entityMap, algoKeyPrefix,
					modelTypeSet, oriAppIdQuerySet);
		}

		// 追加不受功能权限控制的实体
		boolean needReturnNoPermCtrlEnt = req.isNeedReturnNoPermCtrlEnt();
		// Adds entities that function permission does not control. It first collects entities that
		// appear in t_perm_functionperm and whose control type reports function control.
		if (needReturnNoPermCtrlEnt) {
			Set<String> hasPermItemEntityIds = new HashSet<>(8);
			Set<String> entNumSet = getFunctionPermEntNumSet(algoKeyPrefix);
			// Entities missing from the control-type map are skipped, so they never count as
			// controlled.
			Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil
					.getPermControlTypeOptimize(entNumSet);
			StringBuilder hasFuncPermEntsql = new StringBuilder()
					.append("SELECT distinct fp.fentitytypeid entid ")
					.append(" FROM t_perm_functionperm fp ");
			try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "hasFuncPermEntsql", DBRoute.permission,
					hasFuncPermEntsql.toString())) {
				while (ds.hasNext()) {
					Row data = ds.next();
					String entid = data.getString("entid");
					PermissionControlType permissionControlType = permControlTypeMap.get(entid);
					if (null == permissionControlType)
						continue;
					boolean controlFunction = permissionControlType.isControlFunction();
					if (controlFunction)
						hasPermItemEntityIds.add(entid);
				}
			}

			// Extension app ids from the listing are mapped back to original app ids, matching how
			// the role listings group their entities.
			Map<String, String> extAppIdAndOrgnlAppIdMap = AppHelper.getExtAppAndOrgnlAppRel(appIdQuerySet);
			StringBuilder noFuncPermEntSql = new StringBuilder(
					"SELECT app.fbizcloudid AS cloudId, app.fid AS appId,  ");
			noFuncPermEntSql.append(" app.falluserapp, ent.fid entityId, ent.fnumber entityNum "); // 实体的id和实体的number
			noFuncPermEntSql.append(" FROM t_meta_entitydesign ent ");
			noFuncPermEntSql.append(" INNER JOIN t_meta_bizapp app on (app.fid = ent.fbizappid) ");
			noFuncPermEntSql.append(" WHERE ent.FISTEMPLATE = '0' ");
			List<Object> noFuncPermEntParams = new ArrayList<>(8);
			if (StringUtils.isNotEmpty(modelTypeSetStr)) {
				noFuncPermEntSql.append(" AND ent.FMODELTYPE IN(")
						.append(inPlaceholders(modelTypeSetStr, noFuncPermEntParams)).append(") ");
			}
			if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
				noFuncPermEntSql.append(" AND ent.fbizappid in ('").append(appIdQuerySetStr).append("') ");
			}
			noFuncPermEntSql.append(" AND ent.ftype = '0' ");
			try (DataSet noFuncPermEntDs = DB.queryDataSet(algoKeyPrefix + "noFuncPermEntSql", DBRoute.meta,
					noFuncPermEntSql.toString(), noFuncPermEntParams.toArray())) {
				while (noFuncPermEntDs.hasNext()) {
					Row data = noFuncPermEntDs.next();
					String cloudId = data.getString("cloudId");
					String appId = data.getString("appId");
					String entityId = data.getString("entityId");
					String entityNum = data.getString("entityNum");
					String falluserapp = data.getString("falluserapp");

					// 所有用户允许应用的实体 则所有有应用权限的用户均有全部实体权限 应用去除
					// 存在权限项控制的实体 去除该实体
					if ((Objects.equals(falluserapp, "1") || !hasPermItemEntityIds.contains(entityNum))
							&& StringUtils.isNotEmpty(appId)) {
						String orgnlAppId = extAppIdAndOrgnlAppIdMap.get(appId);
						if (StringUtils.isNotEmpty(orgnlAppId)) {
							appId = orgnlAppId;
						}
						// Here a missing app name falls back to the app id, not to the
						// "appName_NotFound" text used by generateJsonStr, and the result is
						// cached into appMap.
						String appName = "";
						String appNameFromMap = appMap.get(appId);
						if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
							String appRuntimeName = getAppName(appId);
							if (StringUtils.isNotEmpty(appRuntimeName)) {
								appName = appRuntimeName;
							} else {
								appName = appId;
							}
							appMap.put(appId, appName); // 缓存一下，后面不用重复获取
						}

						// Only a found runtime name is stored. Without one, generateJsonStr shows
						// the entity number as the name.
						String entityNameFromMap = entityMap.get(entityNum);
						if (StringUtils.isEmpty(entityNameFromMap)) {
							String entityRuntimeName = getRuntimeFormName(entityNum);
							if (StringUtils.isNotEmpty(entityRuntimeName)) {
								entityMap.put(entityNum, entityRuntimeName);
							}
						}

						entityNumIdMap.put(entityNum, entityId);
						allRelMap.computeIfAbsent(cloudId, k -> new HashMap<>())
								.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
					}

				}
			}
		}

		// Every path that did not return early is rendered once from the shared maps.
		return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
	}

	/**
	 * Returns the distinct entity numbers that have any row in t_perm_functionperm, whatever their
	 * control type.
	 */
	private static Set<String> getFunctionPermEntNumSet(String algoKeyPrefix) {
		Set<String> entNumSet = new HashSet<>(8);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT distinct fentitytypeid FROM t_perm_functionperm");
		try (DataSet ds = DB.queryDataSet(algoKeyPrefix + "getFunctionPermEntNumSet", DBRoute.permission,
				sb.toString())) {
			while (ds.hasNext()) {
				Row data = ds.next();
				String entid = data.getString("fentitytypeid");
				entNumSet.add(entid);
			}
		}
		return entNumSet;
	}

	/**
	 * For each admin group, climbs to parent groups until a group with admin function rows is
	 * found, stopping once level is 1 or lower. If any group ends without rows, the whole method
	 * returns null, even when earlier groups had rows. Example: {g1 at level 3 with rows, g2 at
	 * level 1} gives null.
	 */
	private static DataSet getAdminSys(Set<Long> adminGroupIds) {
		DataSet adminFuncPermDS = null;
		for (Long adminGroupId : adminGroupIds) {
			DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup",
					"id,parent,level");
			long currentGroupId = adminGroupId;
			long parent = adminGroup.getLong("parent.id");
			long level = adminGroup.getLong("level");

			DataSet adminGroupSys = null;
			// Emptiness is tested through copy(), and the original DataSet is the one later kept
			// and unioned.
			while (level > 1 && (adminGroupSys == null || isEmptyCopy(adminGroupSys))) {
				if (adminGroupSys != null) {
					adminGroupSys.close();
				}
				adminGroupSys = getEntityAdminGroupSys(currentGroupId);
				if (isEmptyCopy(adminGroupSys)) {
					adminGroup = BusinessDataServiceHelper.loadSingleFromCache(parent, "perm_admingroup",
							"id,parent,level");
					// 继续向上查找所有父组
					currentGroupId = parent;
					parent = adminGroup.getLong("parent.id");
					level = adminGroup.getLong("level");
				}
			}

			if (adminGroupSys == null || isEmptyCopy(adminGroupSys)) {
				if (adminGroupSys != null) {
					adminGroupSys.close();
				}
				if (adminFuncPermDS != null) {
					adminFuncPermDS.close();
				}
				return null;
			}

			// The first non-empty group DataSet becomes the result, and each following one is
			// unioned into it.
			if (adminFuncPermDS == null) {
				adminFuncPermDS = adminGroupSys;
			} else {
				adminFuncPermDS = adminFuncPermDS.union(adminGroupSys);
			}
		}
		return adminFuncPermDS;
	}

	private static boolean isEmptyCopy(DataSet ds) {
		try (DataSet copy = ds.copy()) {
			return copy.isEmpty();
		}
	}

	/**
	 * Returns distinct app and entity pairs assigned to one admin group. They are aliased
	 * fbizappid and fentitynum to match the other admin DataSets that getAdminUsableEntitiesInfo
	 * joins on.
	 */
	private static DataSet getEntityAdminGroupSys(Long adminGroupId) {
		String sql = " SELECT DISTINCT fappid fbizappid, fentitynum FROM t_perm_admingroupfunperm WHERE fusergroupid = "
				+ adminGroupId;
		return DB.queryDataSet("getEntityAdminGroupSys", DBRoute.permission, sql);
	}

	@Deprecated
	public static String getAdminUsableEntitiesInfo(Long userId, final Map<String, String> cloudMap,
			final Map<String, String> appMap, final Map<String, String> entityMap) {
		return null;
	}

	/**
	 * Builds the admin's entity tree. Admin app and entity pairs are joined to deployed apps in
	 * the fixed cloud list with localized cloud and app names, then to localized entity names by
	 * number, and the results fill the shared maps.
	 */
	private static String getAdminUsableEntitiesInfo(Long adminType, String localeId,

			Map<String, Map<String, Set<String>>> allRelMap, Map<String, String> entityNumIdMap,
			final Map<String, String> cloudMap, final Map<String, String> appMap, final Map<String, String> entityMap,
			DataSet adminFuncPerm, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		String algoKeyPrefix = FunctionPermission.class.getName() + ".getAdminUsableEntitiesInfo.";
		if (entityNumIdMap == null) {
			entityNumIdMap = new HashMap<String, String>();
		}
		if (allRelMap == null) {
			allRelMap = new HashMap<>();
		}
		StringBuilder cloudSb = new StringBuilder();
		cloudSb.append(" SELECT fid cloud_id, fname cloud_name");
		cloudSb.append(" FROM t_meta_bizcloud_l ");
		// Only the two cloud ids listed here are read. The app query below uses the same list, so
		// apps in other clouds never reach the admin tree.
		cloudSb.append(" WHERE flocaleid = ? and fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");

		StringBuilder appSb = new StringBuilder();
		appSb.append(" SELECT app.fid app_id, app.fnumber app_num, b.fname app_name, app.fbizcloudid ");
		appSb.append(" FROM t_meta_bizapp app ");
		appSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.flocaleid = ?) ");
		appSb.append(" WHERE app.fdeploystatus = '2' AND app.fbizcloudid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			appSb.append(" and app.fid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT mt.fdentityid mt_entid, mt.fid mt_entnum, mtl.fname mtl_entname FROM t_meta_mainentityinfo mt ");
		entitySb.append(" INNER JOIN t_meta_mainentityinfo_l mtl  ON (mt.FID = mtl.FID AND mtl.FLOCALEID = ? ) ");
		entitySb.append(" WHERE 1=1 ");
		List<Object> entityParams = new ArrayList<>(8);
		entityParams.add(localeId);
		// 根据字段 modeltype 过滤
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			entitySb.append(" and mt.FMODELTYPE IN (").append(inPlaceholders(modelTypeSetStr, entityParams))
					.append(") ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entitySb.append(" and mt.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}
		// The DataSet from getAdminFuncPermDS is closed by this block even when the caller
		// supplied it, for example the union built by getAdminSys.
		try (DataSet adminFuncPermDS = getAdminFuncPermDS(algoKeyPrefix, adminFuncPerm, appIdQuerySetStr,
				oriAppIdQuerySetStr, adminType);) {
			try (DataSet cloudDs = DB.queryDataSet(algoKeyPrefix + "cloudDs", DBRoute.meta, cloudSb.toString(),
					new Object[] { localeId });) {
				try (DataSet apDs = DB.queryDataSet(algoKeyPrefix + "appDs", DBRoute.meta, appSb.toString(),
						new Object[] { localeId });) {
					// Cloud and app rows are joined on the app's cloud id, so each app row carries
					// its cloud id and name.
					try (DataSet cloudAppDS = cloudDs.join(apDs).on("cloud_id", "fbizcloudid")
							.select(new String[] { "cloud_id", "cloud_name" },
									new String[] { "app_id", "app_num", "app_name" })
							.finish();) {
						try (DataSet adminFuncPermDS2 = adminFuncPermDS.join(cloudAppDS).on("fbizappid", "app_id")
								.select(new String[] { "fbizappid", "fentitynum" },
										new String[] { "cloud_id", "cloud_name", "app_name" })
								.finish();) {

							try (DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
									entitySb.toString(), entityParams.toArray());) {
								try (DataSet finalDS = adminFuncPermDS2.join(entityDS).on("fentitynum", "mt_entnum")
										.select(new String[] { "cloud_id", "cloud_name", "fbizappid", "fentitynum",
												"app_name" }, new String[] { "mt_entid", "mtl_entname" })
										.finish();) {

									Map<String, String> extAppAndOriAppRel = AppHelper.getExtAppAndOrgnlAppRel();
									while (finalDS.hasNext()) {
										Row data = finalDS.next();
										String cloudId = data.getString("cloud_id");
										String cloudName = data.getString("cloud_name");
										String appId = data.getString("fbizappid");
										// 扩展应用换成原始应用
										appId = extAppAndOriAppRel.get(appId);
										String appName = data.getString("app_name");
										String entityId = data.getString("mt_entid");
										String entityNum = data.getString("fentitynum");
										String entityName = data.getString("mtl_entname");

										// Names follow the same fallback as elsewhere: the map
										// first, then runtime metadata, then the row value. Each
										// result is cached into the shared maps.
										String appNameFromMap = appMap.get(appId);
										if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
											String appRuntimeName = getAppName(appId);
											if (StringUtils.isNotEmpty(appRuntimeName)) {
												appName = appRuntimeName;
											}
											appMap.put(appId, appName); // 缓存一下，后面不用重复获取
										}

										String entityNameFromMap = entityMap.get(entityNum);
										if (StringUtils.isEmpty(entityNameFromMap)) { // 没有则按照之前的逻辑获取
											String entityRuntimeName = getRuntimeFormName(entityNum);
											if (StringUtils.isNotEmpty(entityRuntimeName)) {
												entityName = entityRuntimeName;
											}
											entityMap.put(entityNum, entityName);
										}

										cloudMap.put(cloudId, cloudName);
										entityNumIdMap.put(entityNum, entityId);
										allRelMap.computeIfAbsent(cloudId, k -> new HashMap<String, Set<String>>())
												.computeIfAbsent(appId, k -> new HashSet<String>()).add(entityNum);
									}
									return generateJsonStr(cloudMap, appMap, entityMap, entityNumIdMap, allRelMap);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Chooses the admin's app and entity pairs. A supplied DataSet is used as is. Under the
	 * super-admin strategy, all unit-form pairs are unioned with published object pairs. Otherwise
	 * the pairs come from enabled admin schemes for adminType, bound as the only parameter.
	 */
	private static DataSet getAdminFuncPermDS(String algoKeyPrefix, DataSet adminFuncPerm, String appIdQuerySetStr,
			String oriAppIdQuerySetStr, Long adminType) {
		if (adminFuncPerm != null) {
			return adminFuncPerm;
		}
		boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();
		if (superAdminStrategy) {
			StringBuilder appIdEntNumSb = new StringBuilder();
			appIdEntNumSb.append(" SELECT a.fbizappid, b.fnumber fentitynum FROM t_meta_bizunitrelform a ");
			appIdEntNumSb.append("  LEFT JOIN t_meta_entitydesign b ON a.fformid = b.fid ");
			if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
				appIdEntNumSb.append(" where a.fbizappid in ('").append(appIdQuerySetStr).append("') ");
			}
			
			// The unit-form pairs use full app ids, while the published pairs below use original
			// app ids. Both are aliased fbizappid and fentitynum so the union and the later joins
			// line up.
			DataSet appIdEntNum = DB.queryDataSet(algoKeyPrefix + "bizunitrelform", DBRoute.meta,
					appIdEntNumSb.toString());
			
			StringBuilder publishAppIdEntNumSb = new StringBuilder();
			// 已上线的应用和实体的关系
			publishAppIdEntNumSb.append(" SELECT fbizappid, fbizobjid fentitynum FROM t_perm_bizobjapp ");
			if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
				publishAppIdEntNumSb.append(" where fbizappid in ('").append(oriAppIdQuerySetStr).append("') ");
			}
			DataSet publishAppIdDSEntNum = DB.queryDataSet(algoKeyPrefix + "bizobjapp", DBRoute.permission,
					publishAppIdEntNumSb.toString());
			return appIdEntNum.union(publishAppIdDSEntNum);
		}

		StringBuilder adminFuncPermSb = new StringBuilder();

		adminFuncPermSb.append(" SELECT DISTINCT dtl.fbizappid, dtl.fentitynum FROM t_perm_adminschemedetail dtl ");
		adminFuncPermSb.append(" INNER JOIN t_perm_adminschemeentry ent ");
		adminFuncPermSb.append(" ON (dtl.fentryid = ent.fentryid AND ent.FADMINTYPE = ?) ");
		adminFuncPermSb.append(" INNER JOIN t_perm_adminscheme ads ");
		adminFuncPermSb.append(" ON (ads.FID = ent.FID AND ads.FENABLE = '1') ");
		if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
			adminFuncPermSb.append(" where dtl.fbizappid in ('").append(oriAppIdQuerySetStr).append("') ");
		}
		adminFuncPermSb.append(" ORDER BY dtl.fbizappid ");

		return DB.queryDataSet(algoKeyPrefix + "adminFuncPermDS", DBRoute.permission, adminFuncPermSb.toString(),
				new Object[] { adminType });
	}

	/**
	 * Returns the users who can use an app. The result is the union of super users, direct users
	 * not directly forbidden, users of enabled common roles granting the app, users of business
	 * roles whose common roles grant it, and users of enabled business roles that grant it. The
	 * result is cached under the original app id.
	 */
	@Deprecated
	public static Set<Long> getAppUser(String appId) {
		Set<Long> userIds = new HashSet<>(16);

		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(appId);
		// The app id is replaced by the mapping's original app id before it is used for the cache
		// and for all queries.
		appId = extAppAndOrgnlAppRel.get(appId);

		String cache = CacheMrg.getCache(CacheMrg.getType4AppUser(), appId);
		if (!StringUtils.isEmpty(cache)) {
			// The cache stores user ids as a JSON set of strings, and they are parsed back to Long
			// here.
			Set<String> userIdStr = SerializationUtils.fromJsonString(cache, Set.class);
			for (String id : userIdStr) {
				userIds.add(Long.parseLong(id));
			}
			return userIds;
		}
		userIds.addAll(SuperUserCache.getAllUserIdSet());

		String algoKey = PermissionServiceImpl.class.getName();
		// 直接分配用户的应用的用户ids
		Set<Long> directUserIdSet = DirectAuthorizeHelper.getDirectUserId(appId);
		Set<Long> directDisFunUserIdSet = DirectAuthorizeHelper.getDirectDisFunUserId(appId);
		// Users directly forbidden on the app are removed only from the direct grant source. The
		// role-based sources below apply their own rules.
		directUserIdSet.removeAll(directDisFunUserIdSet);
		userIds.addAll(directUserIdSet);

		// 用户-通用角色-通用权限 用户ids
		String validateSqlPart = "";
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		if (enableValidateTime) {
			// An optional validity window: a row passes when now lies between start and end, when
			// both are null, or when only one bound is set and now is on the right side of it.
			// Example: start set, end null, now after start means the row is included.
			validateSqlPart = " and (now() between ur.fstarttime and ur.fendtime "
					+ "or (ur.fstarttime is null and  ur.fendtime is null) or "
					+ " (now() >= ur.fstarttime and ur.fendtime is null) "
					+ "or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
		}

		// 通用角色被分配了此应用权限且未被禁用的用户ids
		StringBuilder sql = new StringBuilder().append("SELECT distinct urr.fuserid userid ").append(
				"FROM t_perm_rolepermdetial rpd ").append("INNER JOIN (")
				.append("   SELECT DISTINCT ur.froleid, ur.fuserid FROM T_PERM_USERROLE ur ")
				.append("   INNER JOIN T_PERM_ROLE r ON r.fid = ur.FROLEID ")
				.append("   WHERE r.fenable = '1' ").append(validateSqlPart).append(" ) urr on (urr.froleid = rpd.froleid) ")
				.append(" WHERE rpd.FBIZAPPID = ? ").append(" AND NOT EXISTS ( ")
				.append(" SELECT 1 from t_perm_disfunperm dfp ")
				.append(" WHERE dfp.FBIZAPPID = ? and urr.fuserid = dfp.fuserid ")
				.append(" AND rpd.fpermitemid = dfp.fpermitemid ")
				.append(" AND rpd.fentitytypeid = dfp.fentitytypeid) ");

		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[] { appId, appId })) {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row data = rowIterator.next();
				Long userId = data.getLong("userid");
				userIds.add(userId);
			}
		}

		// 业务角色-通用角色-通用权限 用户ids
		String validateSqlPartForBizRole = "";
		if (enableValidateTime) {
			validateSqlPartForBizRole = " and (now() between ubr.fstarttime and ubr.fendtime "
					+ " or (ubr.fstarttime is null and ubr.fendtime is null) "
					+ " or (now() >= ubr.fstarttime and ubr.fendtime is null) "
					+ " or (ubr.fstarttime is null and now() <= ubr.fendtime)) ";
		}

		// Business role → common role path: only enabled common roles count, and the validity
		// window applies to the user's business-role assignment.
		sql = new StringBuilder()
				.append("SELECT distinct urr.fuserid userid ")
				.append("FROM t_perm_rolepermdetial rpd ")
				.append("INNER JOIN (")
				.append("   SELECT DISTINCT brcr.froleid, ubr.fuserid ")
				.append("   FROM T_PERM_USERBIZROLE ubr ")
				.append("   INNER JOIN T_PERM_BIZROLECOMROLE brcr ON brcr.fid = ubr.FBIZROLEID ")
				.append("   INNER JOIN T_PERM_ROLE r ON r.fid = brcr.FROLEID ")
				.append("   WHERE r.fenable = '1' ").append(validateSqlPartForBizRole).append(" ) urr on (urr.froleid = rpd.froleid) ")
				.append(" WHERE rpd.FBIZAPPID = ? ");
		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[] { appId })) {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row data = rowIterator.next();
				Long userId = data.getLong("userid");
				userIds.add(userId);
			}
		}

		// Direct business-role grants for the app. The validity window is appended after the bound
		// app condition and carries no parameters, so the parameter array stays a single value.
		sql = new StringBuilder().append("SELECT distinct ubr.fuserid userid ").append(
				"FROM T_PERM_BIZROLE br ").append("INNER JOIN t_perm_bizroleperm brp ON br.fid = brp.fid ")
				.append("INNER JOIN t_perm_userbizrole ubr ON br.fid = ubr.fbizroleid ")
				.append("WHERE br.fenable = '1' ").append(" AND brp.FBIZAPPID = ? ").append(validateSqlPartForBizRole);

		try (DataSet ds = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), new Object[] { appId })) {
			Iterator<Row> rowIterator = ds.iterator();
			while (rowIterator != null && rowIterator.hasNext()) {
				Row data = rowIterator.next();
				Long userId = data.getLong("userid");
				userIds.add(userId);
			}
		}

		Set<String> userIdStr = new HashSet<String>(userIds.size());
		for (Long userId : userIds) {
			userIdStr.add(userId + "");
		}
		// Writes the result for the next call. Ids are stored as strings, matching what the
		// cache-hit branch parses.
		CacheMrg.putCache(CacheMrg.getType4AppUser(), appId, SerializationUtils.toJsonString(userIdStr));
		return userIds;
	}

	/**
	 * 根据权限项，获取拥有该权限的所有用户
	 *
	 * @param req 查询条件
	 * @return 用户ID集合
	 */
	public static Set<Long> getUidByPermItem(GetUidByPermItemReq req) {
		// The cache key is a SHA encoding of the request's JSON, so equal requests share an entry
		// under the app-user cache type. Values are stored as compressed JSON and read back
		// through Jackson as a Set of Long.
		try {
			String type = CacheMrg.getType4AppUser();
			String key = SHAUtil.encode(SerializationUtils.toJsonString(req));
			String cacheStr = CacheMrg.getCache(type, key);
			if (StringUtils.isEmpty(cacheStr)) {
				Set<Long> userIdSet = getUidByPermItemPri(req);
				CacheMrg.putCache(type, key, StrUtil.compress(SerializationUtils.toJsonString(userIdSet)));
				return userIdSet;
			} else {
				return new ObjectMapper().readValue(StrUtil.uncompress(cacheStr), new TypeReference<Set<Long>>() {
				});
			}
		} catch (Exception e) {
			// Any failure, in the cache or the lookups, is logged and yields an empty set.
			log.error("FunctionPermission_getUidByPermItem_error.",e);
			return new HashSet<>(0);
		}
	}

	private static Set<Long> getUidByPermItemPri(GetUidByPermItemReq req) {
		Set<Long> result = new HashSet<>(8);
		// Super users are always included. With no app ids the method returns only them.
		result.addAll(SuperUserCache.getAllUserIdSet());
		Set<String> appIdSet = req.getAppIdSet();
		if (null == appIdSet || appIdSet.isEmpty()) {
			return result;
		}

		GetUserFuncDimReq userFuncDimReq = PermBuilder.of(GetUserFuncDimReq::new)
				.with(GetUserFuncDimReq::setAppIdSet, appIdSet)
				.build();

		// 分配了权限的个人
		Set<Long> userIdSet_direct = UserDirectPermService.getUidByPermItem(userFuncDimReq);
		result.addAll(userIdSet_direct);

		// 分配了权限的通用角色
		Set<Long> busiRoleIdSet = new HashSet<>(8);
		// Only enabled common roles (enable flag "1") granting items of these apps are considered.
		// Their users are added, and the business roles that contain them are collected for the
		// next step.
		GetComRoleFuncPermReq comRoleFuncPermReq = PermBuilder.of(GetComRoleFuncPermReq::new)
				.with(GetComRoleFuncPermReq::setAppIdSet, appIdSet)
				.with(GetComRoleFuncPermReq::setComRoleEnableSet, ListUtil.newHashSet("1"))
				.build();
		Set<String> comRoleIdSet = ComRoleFuncPermService.getRoleIdByPermItem(comRoleFuncPermReq);
		if (null != comRoleIdSet && !comRoleIdSet.isEmpty()) {
			Set<Long> userIdSet_comRole = UserRoleService.getUserIds(comRoleIdSet);
			result.addAll(userIdSet_comRole);
			busiRoleIdSet.addAll(BusiRoleService.getBusiRoleIdByComRole(comRoleIdSet));
		}

		// Business roles with direct grants on these apps are added to those found through common
		// roles. The users of all of them join the result.
		busiRoleIdSet.addAll(BusiRoleService.getBusiRoleIdByBc(userFuncDimReq));

		if (null != busiRoleIdSet && !busiRoleIdSet.isEmpty()) {
			// 拥有此业务角色的个人
			Set<Long> userIdSet_busiRole = UserBusiRoleService.getUserIds(busiRoleIdSet);
			result.addAll(userIdSet_busiRole);
		}

		return result;
	}

	/**
	 * Resolves the display name in two steps: the form's entity type id, then the caption of that
	 * entity's form config. Any failure is logged and returns null, so callers fall back to other
	 * names.
	 */
	private static String getRuntimeFormName(String formNum) {
		try {
			String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
			return FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
		} catch (Exception e) {
			log.warn(e);
			return null;
		}
	}

	/**
	 * 获取某用户某数据项及类型在指定实体的指定权限项下有权限的数据项ID<br />
	 * 主要用于兼容旧版不带组织视图的获取有权限的id的方法
	 */
	public static HasPermDimObjResult getAllPermDimObjs(Long pUserId, String pDimType, String pAppId, String pEntNum,
			String pItemId) {
		// Kept for callers without an org view. It delegates to the cache with the dimension type
		// but no view.
		return UserHasPermDimObjCache.getAllHasPermDimObjs(pUserId, pDimType, pAppId, pEntNum, pItemId);
	}

	/**
	 * 获取某用户在指定实体的指定权限项下有权限的组织ID
	 *
	 */
	public static HasPermOrgResult getAllPermOrgs(long userId, String checkPermAppId, String entityNumber,
			String itemid) {
		// Reads the "bos_org" dimension and repackages the all-objects flag and the id list as an
		// org result.
		HasPermDimObjResult allPermDimObjs = getAllPermDimObjs(Long.valueOf(userId), "bos_org",
				checkPermAppId, entityNumber, itemid);
		return new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(), allPermDimObjs.getHasPermDimObjs());
	}

	private static Set<Long> getSubDimObjIdSet(Long includeSubDimObjId) {
		Set<Long> result = new HashSet<>();
		return result;
	}

	/**
	 * Single-business-role listing. It adds the role's own grants, then grants through its enabled
	 * common roles, and removes the role's forbids last. Running the removal last lets forbids
	 * override both grant sources. Without a selected role, nothing is added.
	 */
	private static void getUsableEntInfoByUserSingleBizRolePerm(Long userId,
			Map<String, String> entityNumIdMap, Map<String, Map<String, Set<String>>> allRelMap,
			final Map<String, String> cloudMap, final Map<String, String> appMap, final Map<String, String> entityMap,
			String algoKeyPrefix, String modelTypeSetStr, String appIdQuerySetStr, String oriAppIdQuerySetStr) {
		
		String bizRoleId = UserBizRoleCache.getSelBizRole(userId);
		if (StringUtils.isEmpty(bizRoleId)) {
			return;
		}
		String localeId = RequestContext.get().getLang().name();
		if (StringUtils.isEmpty(localeId)) {
			localeId = DEFAULT_LANG;
		}

		getUsableEntInfoByBusiRoleBcForSingleBizRole(entityNumIdMap, allRelMap, cloudMap,
				appMap, entityMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr,
				oriAppIdQuerySetStr);

		getUsableEntInfoByBusiComRoleForSingleBizRole(entityNumIdMap, allRelMap, cloudMap,
				appMap, entityMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr, appIdQuerySetStr,
				oriAppIdQuerySetStr);

		// 最后去除禁用权限的实体
		getUsableEntInfoByBusiRoleForbidForSingleBizRole(allRelMap, algoKeyPrefix, bizRoleId, localeId, modelTypeSetStr,
				appIdQuerySetStr, oriAppIdQuerySetStr);
	}

	/**
	 * Removes entities that the business role forbids on the fixed permission item id. Rows are
	 * joined to deployed apps and filtered entity designs, so the cloud and app keys match those
	 * used when the grants were added.
	 */
	private static void getUsableEntInfoByBusiRoleForbidForSingleBizRole(Map<String, Map<String, Set<String>>> allRelMap,
			String algoKeyPrefix, String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr,
			String oriAppIdQuerySetStr) {
		StringBuilder roleDisfuncPermSb = new StringBuilder();
		// 业务角色禁用权限
		roleDisfuncPermSb.append(" SELECT disfuncp.fentitytypeid dfp_entnum, disfuncp.FBIZAPPID dfp_appid ");
		roleDisfuncPermSb.append("  FROM t_perm_bizroledisperm disfuncp ");
		roleDisfuncPermSb.append("  WHERE disfuncp.fid = ? AND disfuncp.fpermitemid= '47150e89000000ac' ");
		if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
			roleDisfuncPermSb.append(" and disfuncp.FBIZAPPID in ('").append(oriAppIdQuerySetStr).append("') ");
		}

		// 查询出应用云名称信息
		StringBuilder cloudAppSb = new StringBuilder();
		cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
		cloudAppSb.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
		cloudAppSb.append("  FROM t_meta_bizapp app ");
		cloudAppSb.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
		cloudAppSb.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
		cloudAppSb.append("  WHERE app.FDEPLOYSTATUS = '2' ");
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			cloudAppSb.append(" and app.fid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num ");
		entitySb.append(" FROM t_meta_entitydesign entd ");
		entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
		entitySb.append(" AND entd.FTYPE = '0' ");
		List<Object> entityParams = new ArrayList<>(8);
		// 根据字段 modeltype 过滤
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			entitySb.append(" AND entd.FMODELTYPE IN(").append(inPlaceholders(modelTypeSetStr, entityParams))
					.append(") ");
		}
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entitySb.append(" AND entd.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		// The role id is parsed to Long, so it must be numeric. The same value is bound as the
		// only parameter of the forbid query.
		try (DataSet roleDisfuncPermDS = DB.queryDataSet(algoKeyPrefix + "bizRoleDisfuncPermDS", DBRoute.permission,
				roleDisfuncPermSb.toString(), new Object[] { Long.valueOf(bizRoleId) })) {
			try (DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, cloudAppSb.toString(),
					new Object[] { localeId, localeId });) {

				try (DataSet tempDS = roleDisfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
						.select(new String[] { "dfp_entnum" },
								new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
						.finish()) {
					try (DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
							entitySb.toString(), entityParams.toArray());) {
						try (DataSet finalDS = tempDS.join(entityDS).on("dfp_entnum", "entd_num")
								.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
										new String[] { "entd_num", "entd_id" })
								.finish()) {
							while (finalDS.hasNext()) {
								Row data = finalDS.next();
								String cloudId = data.getString("cloudl_id");
								String appId = data.getString("app_id");
								String entityNum = data.getString("entd_num");
								// Returning null from computeIfPresent removes the key. An app
								// whose entity set becomes empty is dropped, and then a cloud with
								// no apps left is dropped too. Example: {C:{A:{E}}} minus E in A
								// gives {}.
								allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
									appValue.computeIfPresent(appId, (appKey, entityValue) -> {
										entityValue.remove(entityNum);
										if (entityValue.size() == 0) {
											return null;
										} else {
											return entityValue;
										}
									});
									if (appValue.size() == 0) {
										return null;
									} else {
										return appValue;
									}
								});
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Grants through the business role's common roles: distinct app and entity pairs for the fixed
	 * permission item id, counted only when the common role is enabled.
	 */
	private static void getUsableEntInfoByBusiComRoleForSingleBizRole(Map<String, String> entityNumIdMap,
			Map<String, Map<String, Set<String>>> allRelMap, final Map<String, String> cloudMap,
			final Map<String, String> appMap, final Map<String, String> entityMap, String algoKeyPrefix,
			String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr,
			String oriAppIdQuerySetStr) {
		// 业务角色-通用角色(启用)-通用权限
		StringBuilder comRolePermSb = new StringBuilder();
		comRolePermSb.append(" select distinct d.fbizappid brcr_appid, d.fentitytypeid brcr_entnum ");
		comRolePermSb.append(" from t_perm_bizrolecomrole a ");
		comRolePermSb.append(" join t_perm_role b on a.froleid=b.fid ");
		comRolePermSb.append(" join t_perm_rolepermdetial d on b.fid=d.froleid ");
		comRolePermSb.append(" WHERE a.fid = ? ");
		comRolePermSb.append(" AND b.fenable = '1'");
		comRolePermSb.append(" AND d.fpermitemid = '47150e89000000ac' ");
		if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
			comRolePermSb.append(" and d.fbizappid in ('").append(oriAppIdQuerySetStr).append("') ");
		}

		// 查询出应用云名称信息
		StringBuilder cloudAppSb = new StringBuilder();
		cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
		cloudAppSb.append(" app.fid app_id, app.fnumber app_num, app.findustry app_industry, b.fname app_name ");
		cloudAppSb.append(" FROM t_meta_bizapp app ");
		cloudAppSb.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
		cloudAppSb.append(" INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
		cloudAppSb.append(" WHERE app.FDEPLOYSTATUS = '2' ");
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			cloudAppSb.append(" AND app.fid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
		entitySb.append(" FROM t_meta_entitydesign entd ");
		entitySb.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
		entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
		entitySb.append(" AND entd.FTYPE = '0' ");
		List<Object> entityParams = new ArrayList<>(8);
		entityParams.add(localeId);
		// 根据字段 modeltype 过滤
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			entitySb.append(" AND entd.FMODELTYPE IN(").append(inPlaceholders(modelTypeSetStr, entityParams))
					.append(") ");
		}
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entitySb.append(" AND entd.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		// The joins below carry cloud, app and entity columns under the names
		// getUsableEntInfoWrapResult expects.
		try (DataSet comRolePermDS = DB.queryDataSet(algoKeyPrefix + "comRolePermDS", DBRoute.permission,
				comRolePermSb.toString(), new Object[] { Long.valueOf(bizRoleId) });) {
			try (DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
					cloudAppSb.toString(), new Object[] { localeId, localeId });) {
				try (DataSet tempDS = comRolePermDS.join(cloudAppDS).on("brcr_appid", "app_id")
						.select(new String[] { "brcr_entnum" },
								new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
						.finish()) {
					try (DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
							entitySb.toString(), entityParams.toArray());) {
						try (DataSet finalDS = tempDS.join(entityDS).on("brcr_entnum", "entd_num")
								.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_name" },
										new String[] { "entd_num", "entd_id", "entd_name" })
								.finish()) {
							while (finalDS.hasNext()) {
								Row row = finalDS.next();
								getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
										row);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Grants stored on the business role itself for the fixed permission item id, resolved to
	 * deployed apps and filtered entity designs with localized names.
	 */
	private static void getUsableEntInfoByBusiRoleBcForSingleBizRole(Map<String, String> entityNumIdMap,
			Map<String, Map<String, Set<String>>> allRelMap, final Map<String, String> cloudMap,
			final Map<String, String> appMap, final Map<String, String> entityMap, String algoKeyPrefix,
			String bizRoleId, String localeId, String modelTypeSetStr, String appIdQuerySetStr,
			String oriAppIdQuerySetStr) {
		// 业务角色授权
		StringBuilder bizRolePermSb = new StringBuilder();
		bizRolePermSb.append(" SELECT fbizappid brp_appid, fentitytypeid brp_entnum ");
		bizRolePermSb.append("  FROM t_perm_bizroleperm ");
		bizRolePermSb.append("  WHERE fid = ? AND fpermitemid= '47150e89000000ac' ");
		if (StringUtils.isNotEmpty(oriAppIdQuerySetStr)) {
			bizRolePermSb.append(" and fbizappid in ('").append(oriAppIdQuerySetStr).append("') ");
		}

		// 查询出应用云名称信息
		StringBuilder cloudAppSb = new StringBuilder();
		cloudAppSb.append(" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, ");
		cloudAppSb.append("  app.fid app_id, app.fnumber app_num, b.fname app_name ");
		cloudAppSb.append("  FROM t_meta_bizapp app ");
		cloudAppSb.append("  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) ");
		cloudAppSb.append("  INNER JOIN t_meta_bizapp_l b ON (app.fid = b.fid AND b.FLOCALEID = ?) ");
		cloudAppSb.append("   WHERE app.FDEPLOYSTATUS = '2' ");
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			cloudAppSb.append(" and app.fid in ('").append(appIdQuerySetStr).append("') ");
		}

		StringBuilder entitySb = new StringBuilder();
		entitySb.append(" SELECT entd.FID entd_id, entd.FNumber entd_num, b.fname entd_name ");
		entitySb.append(" FROM t_meta_entitydesign entd ");
		entitySb.append(" INNER JOIN t_meta_entitydesign_l b on (entd.fid = b.fid and b.FLOCALEID = ?) ");
		entitySb.append(" WHERE entd.FISTEMPLATE = '0' ");
		entitySb.append(" AND entd.FTYPE = '0' ");
		List<Object> entityParams = new ArrayList<>(8);
		entityParams.add(localeId);
		// 根据字段 modeltype 过滤
		if (StringUtils.isNotEmpty(modelTypeSetStr)) {
			entitySb.append(" AND entd.FMODELTYPE IN(").append(inPlaceholders(modelTypeSetStr, entityParams))
					.append(") ");
		}
		// 根据字段 appIdQuerySetStr 过滤
		if (StringUtils.isNotEmpty(appIdQuerySetStr)) {
			entitySb.append(" AND entd.fbizappid in ('").append(appIdQuerySetStr).append("') ");
		}

		try (DataSet bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,
				bizRolePermSb.toString(), new Object[] { Long.valueOf(bizRoleId) });) {
			try (DataSet cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
					cloudAppSb.toString(), new Object[] { localeId, localeId });) {
				try (DataSet tempDS = bizRolePermDS.join(cloudAppDS).on("brp_appid", "app_id")
						.select(new String[] { "brp_entnum" },
								new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" })
						.finish()) {
					try (DataSet entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
							entitySb.toString(), entityParams.toArray());) {
						try (DataSet finalDS = tempDS.join(entityDS).on("brp_entnum", "entd_num")
								.select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_name" },
										new String[] { "entd_num", "entd_id", "entd_name" })
								.finish()) {
							while (finalDS.hasNext()) {
								Row row = finalDS.next();
								getUsableEntInfoWrapResult(entityNumIdMap, allRelMap, cloudMap, appMap, entityMap,
										row);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 汇总用户直接授权、通用角色、用户组及业务角色的功能权限，去除禁用权限后填充实体信息
	 */
	private static void getUsableEntInfoByUserPerm(Long userId, Map<String, String> entityNumIdMap,
			Map<String, Map<String, Set<String>>> allRelMap, final Map<String, String> cloudMap, final Map<String, String> appMap,
			final Map<String, String> entityMap, String algoKeyPrefix, Set<String> modelTypeSet,
			Set<String> oriAppIdQuerySet) {

		// 业务角色关联的通用角色id集合，异步提前获取
		Callable<Set<String>> roleIDsCallable = new Callable<Set<String>>() {
			@Override
			public Set<String> call() throws Exception {
				return BizRoleService.getCommRoleIdsByUserID(userId);
			}
		};

		Future<Set<String>> bizCommRoleIdFuture = PermThreadPools.submit(roleIDsCallable,
				PermTaskType.PERM_GETCOMMROLEIDSBYUSERID, RequestContext.get());
		// Both maps go from original app id to entity numbers. Grants are collected first, and
		// forbids are subtracted only after every grant source has been merged.
		Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap = new HashMap<>(8);
		Map<String, Set<String>> forbidAppIdEntNumSetMap = new HashMap<>(8); // 存储可能存在禁用的相关信息

		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();

		// 用户直接分配的权限
		getUserDirectDs(userId, algoKeyPrefix, oriAppIdQuerySet, hasAuthorizedAppIdEntNumSetMap);

		// 用户通用角色并且通用角色被分配了此权限
		getComRoleDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime, hasAuthorizedAppIdEntNumSetMap);

		// 用户关联的用户组对应的通用角色（有效性）及通用角色被分配此权限
		getUsrGrpComRoleDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime,
				hasAuthorizedAppIdEntNumSetMap);

		// This step blocks on the asynchronous role id lookup. The order of the grant helpers does
		// not matter because they only add to the same map.
		getBusiRoleComRoleDs(algoKeyPrefix, oriAppIdQuerySet, bizCommRoleIdFuture, hasAuthorizedAppIdEntNumSetMap);

		getBusiRoleBcDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime, hasAuthorizedAppIdEntNumSetMap);

		getUsrGrpBusiRoleBcDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime,
				hasAuthorizedAppIdEntNumSetMap);

		getBusiRoleForbidDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime, forbidAppIdEntNumSetMap);

		getUsrGrpBusiRoleForbidDs(userId, algoKeyPrefix, oriAppIdQuerySet, enableValidateTime,
				forbidAppIdEntNumSetMap);

		getUserForbidDs(userId, algoKeyPrefix, oriAppIdQuerySet, forbidAppIdEntNumSetMap);

		// 填充所有相关查询结果到集合
		if ((null == hasAuthorizedAppIdEntNumSetMap || hasAuthorizedAppIdEntNumSetMap.isEmpty())
				&& (null == forbidAppIdEntNumSetMap || forbidAppIdEntNumSetMap.isEmpty())) {
			return;
		}

		// Apps and entities are collected from both maps. Forbid-only apps therefore also get
		// cloud lookups, and the removal step needs those to find the same cloud key.
		int size = hasAuthorizedAppIdEntNumSetMap.size();
		Set<String> appIdSet = new HashSet<>(size);
		Set<String> entNumSet = new HashSet<>(size);

		for (Entry<String, Set<String>> authorizedAppIdEntNumEntry : hasAuthorizedAppIdEntNumSetMap.entrySet()) {
			String appId = authorizedAppIdEntNumEntry.getKey();
			Set<String> entNumSetValue = authorizedAppIdEntNumEntry.getValue();
			if (StringUtils.isNotEmpty(appId) && null != entNumSetValue && !entNumSetValue.isEmpty()) {
				appIdSet.add(appId);
				entNumSet.addAll(entNumSetValue);
			}
		}

		for (Entry<String, Set<String>> forbidAppIdEntNumSet : forbidAppIdEntNumSetMap.entrySet()) {
			String appId = forbidAppIdEntNumSet.getKey();
			Set<String> entNumSetValue = forbidAppIdEntNumSet.getValue();
			if (StringUtils.isNotEmpty(appId) && null != entNumSetValue && !entNumSetValue.isEmpty()) {
				appIdSet.add(appId);
				entNumSet.addAll(entNumSetValue);
			}
		}

		if (null == appIdSet || appIdSet.isEmpty()) {
			return;
		}

		// Cloud info and names are loaded for the collected apps. Apps missing from appIdNameMap
		// are skipped below, so the deploy-status filter here decides which granted apps appear.
		Map<String, DynamicObject> appIdCloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
		Map<String, Object> appParaMap = new HashMap<>(8);
		// 仅获取已上架的应用
		appParaMap.put("deployStatusSet", ListUtil.newHashSet("2"));
		appParaMap.put("appIdSet", appIdSet);
		Map<String, String> appIdNameMap = AppHelper.getAppIdNameMap(appParaMap);

		Map<String, Object> entParaMap = new HashMap<>(8);
		// The entity number filter is sent only for up to 1000 numbers. Above that, only the model
		// type, template and type filters apply, and the later lookups by number still pick out
		// the needed entities.
		if (entNumSet.size() <= 1000) {
			entParaMap.put("paramEntNumSet", entNumSet);
		}

		entParaMap.put("modelTypeSet", modelTypeSet);
		entParaMap.put("templateSet", ListUtil.newHashSet("0"));
		entParaMap.put("typeSet", ListUtil.newHashSet("0"));
		Map<String, Entity> entNumEntMap = FormHelper.getEntNumEntMap(entParaMap);

		for (Entry<String, Set<String>> one : hasAuthorizedAppIdEntNumSetMap.entrySet()) {
			String appId = one.getKey();
			Set<String> entNumSetValue = one.getValue();
			if (StringUtils.isNotEmpty(appId) && null != entNumSetValue && !entNumSetValue.isEmpty()) {
				String cloudId = "";
				String cloudName = "";
				// Apps without cloud info are grouped under the empty cloud id, which
				// generateJsonStr skips.
				DynamicObject cloudDyn = appIdCloudDynMap.get(appId);
				if (null != cloudDyn) {
					cloudId = cloudDyn.getString("bizcloud.id");
					cloudName = cloudDyn.getString("bizcloud.name");
				}

				String appName = appIdNameMap.get(appId);
				if (StringUtils.isEmpty(appName)) {
					continue;
				}

				// Entities absent from entNumEntMap fail the model type, template or type filters
				// and are left out.
				for (String entNum : entNumSetValue) {
					Entity entity = entNumEntMap.get(entNum);
					if (null != entity) {
						String entityId = entity.getEntityId();
						String entityNumber = entity.getEntityNumber();
						String entityName = entity.getEntityName();

						String appNameFromMap = appMap.get(appId);
						if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
							String appRuntimeName = getAppName(appId);
							if (StringUtils.isNotEmpty(appRuntimeName)) {
								appName = appRuntimeName;
							}
							appMap.put(appId, appName); // 缓存一下，后面不用重复获取
						}

						String entityNameFromMap = entityMap.get(entityNumber);
						if (StringUtils.isEmpty(entityNameFromMap)) { // 没有则按照之前的逻辑获取
							String entityRuntimeName = getRuntimeFormName(entityNumber);
							if (StringUtils.isNotEmpty(entityRuntimeName)) {
								entityName = entityRuntimeName;
							}
							entityMap.put(entityNumber, entityName);
						}

						cloudMap.put(cloudId, cloudName);
						entityNumIdMap.put(entityNumber, entityId);
						allRelMap.computeIfAbsent(cloudId, k -> new HashMap<String, Set<String>>())
								.computeIfAbsent(appId, k -> new HashSet<String>()).add(entityNumber);
					}
				}
			}

		}
		// Forbidden entities are removed with the same cleanup as the single-role path. Cloud ids
		// come from the same lookup used when adding, and only entities present in entNumEntMap
		// are matched.
		for (Entry<String, Set<String>> one : forbidAppIdEntNumSetMap.entrySet()) {
			String appId = one.getKey();
			Set<String> entNumSetValue = one.getValue();
			if (StringUtils.isNotEmpty(appId) && null != entNumSetValue && !entNumSetValue.isEmpty()) {
				String cloudId = "";
				DynamicObject cloudDyn = appIdCloudDynMap.get(appId);
				if (null != cloudDyn) {
					cloudId = cloudDyn.getString("bizcloud.id");
				}

				for (String entNum : entNumSetValue) {
					Entity entity = entNumEntMap.get(entNum);
					if (null != entity) {
						String entityNumber = entity.getEntityNumber();
						allRelMap.computeIfPresent(cloudId, (cloudKey, appValue) -> {
							appValue.computeIfPresent(appId, (appKey, entityValue) -> {
								entityValue.remove(entityNumber);
								if (entityValue.size() == 0) {
									return null;
								} else {
									return entityValue;
								}
							});
							if (appValue.size() == 0) {
								return null;
							} else {
								return appValue;
							}
						});

					}
				}
			}
		}

	}
	
	/**
	 * Direct forbids on the fixed permission item id for this user. The user id is bound first and
	 * the app ids follow in set order, matching the placeholder order.
	 */
	private static void getUserForbidDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			Map<String, Set<String>> forbidAppIdEntNumSetMap) {
		List<Object> paramList = new ArrayList<>(10);
		// 9. 用户禁用
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(" select disfuncp.fentitytypeid dfp_entnum, disfuncp.fbizappid dfp_appid ");
		stringBuilder.append(" from t_perm_disfunperm disfuncp ");
		stringBuilder.append(" where disfuncp.fuserid = ? and disfuncp.fpermitemid= '47150e89000000ac' ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			stringBuilder.append(" and disfuncp.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
				stringBuilder.toString(), paramList.toArray(new Object[paramList.size()])).distinct()) {
			while (disfuncPermDS.hasNext()) {
				Row row = disfuncPermDS.next();
				String oriEntNum = row.getString("dfp_entnum");
				String oriAppId = row.getString("dfp_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					forbidAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Forbids that reach the user through user-group membership and the group's business roles. No
	 * validity window is applied to this source.
	 */
	private static void getUsrGrpBusiRoleForbidDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> forbidAppIdEntNumSetMap) {
		List<Object> paramList;
		paramList = new ArrayList<>(10);
		// 8. 用户组关联的业务角色禁用权限
		StringBuilder bizDispermSqlSB = new StringBuilder();
		bizDispermSqlSB.append(" select c.fentitytypeid pbdp_entnum, c.fbizappid pbdp_appid ");
		bizDispermSqlSB.append(" from t_perm_usrgrpbizrole a ");
		bizDispermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
		bizDispermSqlSB.append(" inner join t_perm_bizroledisperm c on c.fid = a.fbizroleid ");
		bizDispermSqlSB.append("  where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			bizDispermSqlSB.append(" and c.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission,
				bizDispermSqlSB.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {
			while (bizDisPermDS.hasNext()) {
				Row row = bizDisPermDS.next();
				String oriEntNum = row.getString("pbdp_entnum");
				String oriAppId = row.getString("pbdp_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					forbidAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Forbids from the user's own business roles. When time validation is on, the window is
	 * applied to the user's business-role assignment rows.
	 */
	private static void getBusiRoleForbidDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> forbidAppIdEntNumSetMap) {
		List<Object> paramList;
		paramList = new ArrayList<>(10);
		// 7. 业务角色禁用权限
		// 业务角色授权信息是否存在对应的禁用权限
		StringBuilder bizDispermSqlSB = new StringBuilder(
				"SELECT pbdp.fentitytypeid pbdp_entnum, pbdp.fbizappid pbdp_appid ");
		bizDispermSqlSB.append(" from t_perm_bizroledisperm pbdp inner join t_perm_userbizrole pub");
		bizDispermSqlSB.append(" on pbdp.fid = pub.fbizroleid where pub.fuserid = ? and pbdp.fpermitemid= '47150e89000000ac' ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			bizDispermSqlSB.append(" and pbdp.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		if (enableValidateTime) {
			bizDispermSqlSB
					.append(" and ( now() between pub.fstarttime and pub.fendtime or (pub.fstarttime is null and pub.fendtime is null)")
					.append(" or ( now() >= pub.fstarttime and pub.fendtime is null) or (pub.fstarttime is null and now() <=  pub.fendtime )")
					.append(")");
		}
		
		try (DataSet bizDisPermDS = DB.queryDataSet(algoKeyPrefix + "bizDisPermDS", DBRoute.permission,
				bizDispermSqlSB.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {
			while (bizDisPermDS.hasNext()) {
				Row row = bizDisPermDS.next();
				String oriEntNum = row.getString("pbdp_entnum");
				String oriAppId = row.getString("pbdp_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					forbidAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Grants that reach the user through user-group membership and the group's business roles, for
	 * the fixed permission item id.
	 */
	private static void getUsrGrpBusiRoleBcDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		List<Object> paramList;
		paramList = new ArrayList<>(10);
		// 6. 用户组关联的业务角色功能权限
		StringBuilder bizpermSqlSB = new StringBuilder();
		bizpermSqlSB.append("select c.fentitytypeid pbp_entnum, c.fbizappid pbp_appid");
		bizpermSqlSB.append(" from t_perm_usrgrpbizrole a ");
		bizpermSqlSB.append(" inner join t_sec_usergroupstaff b on b.fusergroupid = a.fusrgrpid ");
		bizpermSqlSB.append(" inner join t_perm_bizroleperm c on c.fid = a.fbizroleid ");
		bizpermSqlSB.append(" where b.fuserid  = ? and c.fpermitemid ='47150e89000000ac' ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			bizpermSqlSB.append(" and c.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission,
				bizpermSqlSB.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {
			while (bizPermDS.hasNext()) {
				Row row = bizPermDS.next();
				String oriEntNum = row.getString("pbp_entnum");
				String oriAppId = row.getString("pbp_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Grants from the user's own business roles, with the same optional validity window on the
	 * assignment rows as the forbid query.
	 */
	private static void getBusiRoleBcDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		List<Object> paramList;
		paramList = new ArrayList<>(10);
		// 5. 业务角色功能权限
		StringBuilder bizpermSqlSB = new StringBuilder(
				"select pbp.fentitytypeid pbp_entnum, pbp.fbizappid pbp_appid");
		bizpermSqlSB.append(" from t_perm_bizroleperm pbp inner join t_perm_userbizrole pub on (pbp.fid = pub.fbizroleid)");
		bizpermSqlSB.append(" where pub.fuserid = ? and pbp.fpermitemid= '47150e89000000ac' ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			bizpermSqlSB.append(" and pbp.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		if (enableValidateTime) {
			bizpermSqlSB
					.append(" and ( now() between pub.fstarttime and pub.fendtime or (pub.fstarttime is null and pub.fendtime is null)")
					.append(" or ( now() >= pub.fstarttime and pub.fendtime is null) or (pub.fstarttime is null and now() <=  pub.fendtime )")
					.append(")");
		}
		
		try (DataSet bizPermDS = DB.queryDataSet(algoKeyPrefix + "bizPermDS", DBRoute.permission,
				bizpermSqlSB.toString(), paramList.toArray(new Object[paramList.size()])).distinct();) {
			while (bizPermDS.hasNext()) {
				Row row = bizPermDS.next();
				String oriEntNum = row.getString("pbp_entnum");
				String oriAppId = row.getString("pbp_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	private static void getBusiRoleComRoleDs(String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			Future<Set<String>> bizCommRoleIdFuture, Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		// Waits for the asynchronous lookup. A null or empty result returns early, adding no
		// grants.
		Set<String> bizComRoleIdSet = null;
		try {
			bizComRoleIdSet = bizCommRoleIdFuture.get();
			if (null == bizComRoleIdSet || bizComRoleIdSet.isEmpty()) {
				return;
			}
		} catch (Exception e) {
			log.warn(e);
			return;
		}

		List<Object> paramList;
		paramList = new ArrayList<>(10);
		// 4. 用户 -> 业务角色 -> 通用角色
		// 通用角色授权信息是否存在对应的权限，同时取出实体所属应用
		StringBuilder sqlSb = new StringBuilder(
				"select rolepd.fentitytypeid rolepd_entnum,rolepd.fbizappid rolepd_appid");
		sqlSb.append(" from t_perm_rolepermdetial rolepd ");
		sqlSb.append(" where rolepd.fpermitemid= '47150e89000000ac' ");
		// Role ids are bound before app ids, matching the order of their placeholders in the SQL.
		if (null != bizComRoleIdSet && !bizComRoleIdSet.isEmpty()) {
			sqlSb.append(" and rolepd.froleid in (")
					.append(String.join(",", Collections.nCopies(bizComRoleIdSet.size(), "?"))).append(") ");
			for (String bizComRoleId : bizComRoleIdSet) {
				paramList.add(bizComRoleId);
			}
		}
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			sqlSb.append(" and rolepd.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet bizComPermDS = DB.queryDataSet(algoKeyPrefix + "bizComPermDS", DBRoute.permission,
				sqlSb.toString(), paramList.toArray(new Object[paramList.size()])).distinct()) {
			while (bizComPermDS.hasNext()) {
				Row row = bizComPermDS.next();
				String oriEntNum = row.getString("rolepd_entnum");
				String oriAppId = row.getString("rolepd_appid");
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Roles reached through user groups: only enabled roles count, and the optional window applies
	 * to the group-role rows. The role rows are joined in memory with the permission details on
	 * roleid.
	 */
	private static void getUsrGrpComRoleDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		// 3. 用户组对象提取角色
		String sqlPart = "";
		if (enableValidateTime) {
			sqlPart = " and (now() between a.fstarttime and a.fendtime "
					+ "or (a.fstarttime is null and  a.fendtime is null) or "
					+ " (now() >= a.fstarttime and a.fendtime is null) "
					+ "or (a.fstarttime is null and now() <=  a.fendtime )) ";
		}
		StringBuilder userRoleSb = new StringBuilder();
		userRoleSb.append(" select distinct a.froleid roleid from t_perm_usrgrprole a ");
		userRoleSb.append(" inner join t_sec_usergroupstaff b on b.fusergroupid =  a.fusrgrpid ");
		userRoleSb.append(" inner join t_perm_role d on d.fid = a.froleid and d.fenable ='1' ");
		userRoleSb.append(" where b.fuserid  = ?  ");
		userRoleSb.append(sqlPart);
		
		List<Object> paramList = new ArrayList<>(10);
		// 和通用角色授权信息关联实体，过滤条件
		StringBuilder rolePermSb = new StringBuilder();
		rolePermSb.append(" select rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.froleid roleid");
		rolePermSb.append(" from t_perm_rolepermdetial rolepd ");
		rolePermSb.append(" where rolepd.fpermitemid = '47150e89000000ac' ");
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			rolePermSb.append(" and rolepd.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		// Each of the two queries has its own parameters: the user id for the role query, and the
		// app ids for the permission query.
		try (DataSet userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission,
				userRoleSb.toString(), new Object[] { userId })) {
			try (DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
					rolePermSb.toString(), paramList.toArray(new Object[paramList.size()]))) {
				try (DataSet rolePermDS2 = rolePermDS.join(userRoleDS).on("roleid", "roleid")
						.select(new String[] { "rolepd_entnum", "rolepd_appid" }).finish().distinct()) {
					while (rolePermDS2.hasNext()) {
						Row row = rolePermDS2.next();
						String oriEntNum = row.getString("rolepd_entnum");
						String oriAppId = row.getString("rolepd_appid");
						if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
							hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8))
									.add(oriEntNum);
						}
					}
				}
			}
		}
	}

	/**
	 * The user's directly assigned enabled common roles, with the optional window on the
	 * assignment rows, joined in memory with the details of roles that grant the fixed permission
	 * item id.
	 */
	private static void getComRoleDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			boolean enableValidateTime, Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		// 2. 用户通用角色授权
		StringBuilder userRoleSb = new StringBuilder();
		String sqlPart = "";
		if (enableValidateTime) {
			sqlPart = " and (now() between ur.fstarttime and ur.fendtime "
					+ "or (ur.fstarttime is null and  ur.fendtime is null) or "
					+ " (now() >= ur.fstarttime and ur.fendtime is null) "
					+ "or (ur.fstarttime is null and now() <=  ur.fendtime )) ";
		}
		userRoleSb.append(" SELECT distinct ur.froleid roleid from t_perm_userrole ur ");
		userRoleSb.append(" inner join t_perm_role r on r.fid = ur.froleid ");
		userRoleSb.append(" where ur.fuserid = ? AND r.fenable = '1' ");
		userRoleSb.append(sqlPart);

		// 和通用角色授权信息关联实体，过滤条件
		StringBuilder rolePermSb = new StringBuilder();
		rolePermSb.append(" SELECT rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.froleid roleid");
		rolePermSb.append(" from t_perm_rolepermdetial rolepd ");
		rolePermSb.append(" where rolepd.fpermitemid = '47150e89000000ac' ");
		List<Object> paramList = new ArrayList<>(10);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			rolePermSb.append(" and rolepd.fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet userRoleDS = DB.queryDataSet(algoKeyPrefix + "userRoleDS", DBRoute.permission,
				userRoleSb.toString(), new Object[] { userId })) {
			try (DataSet rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
					rolePermSb.toString(), paramList.toArray(new Object[paramList.size()]))) {
				try (DataSet rolePermDS2 = rolePermDS.join(userRoleDS).on("roleid", "roleid")
						.select(new String[] { "rolepd_entnum", "rolepd_appid" }).finish().distinct()) {
					while (rolePermDS2.hasNext()) {
						Row row = rolePermDS2.next();
						String oriEntNum = row.getString("rolepd_entnum");
						String oriAppId = row.getString("rolepd_appid");
						if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
							hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8))
									.add(oriEntNum);
						}
					}
				}
			}
		}
	}

	/**
	 * Direct user grants. The item id is filtered in Java rather than in SQL, so every item row
	 * for the user is read and all but the fixed permission item id are skipped.
	 */
	private static void getUserDirectDs(Long userId, String algoKeyPrefix, Set<String> oriAppIdQuerySet,
			Map<String, Set<String>> hasAuthorizedAppIdEntNumSetMap) {
		// 1. 用户直接授权
		List<Object> paramList = new ArrayList<>(10);
		StringBuilder userPermSql = new StringBuilder();
		userPermSql.append("select fentitytypeid , fbizappid, fpermitemid");
		userPermSql.append(" from t_perm_userpermdetail");
		userPermSql.append(" where fuserid = ? ");
		paramList.add(userId);
		if (null != oriAppIdQuerySet && !oriAppIdQuerySet.isEmpty()) {
			userPermSql.append(" and fbizappid in (")
					.append(String.join(",", Collections.nCopies(oriAppIdQuerySet.size(), "?"))).append(") ");
			for (String oriAppIdQuery : oriAppIdQuerySet) {
				paramList.add(oriAppIdQuery);
			}
		}
		
		try (DataSet userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,
				userPermSql.toString(), paramList.toArray(new Object[paramList.size()])).distinct()) {
			while (userPermDS.hasNext()) {
				Row row = userPermDS.next();
				String oriEntNum = row.getString("fentitytypeid");
				String oriAppId = row.getString("fbizappid");
				String fpermitemid = row.getString("fpermitemid");
				if (!"47150e89000000ac".equals(fpermitemid)) {
					continue;
				}
				if (StringUtils.isNotEmpty(oriAppId) && StringUtils.isNotEmpty(oriEntNum)) {
					hasAuthorizedAppIdEntNumSetMap.computeIfAbsent(oriAppId, k -> new HashSet<>(8)).add(oriEntNum);
				}
			}
		}
	}

	/**
	 * Adds one row to the shared maps. The row must carry cloudl_id, cloudl_name, app_id,
	 * app_name, entd_id, entd_num and entd_name. Runtime names are preferred over row names only
	 * when the maps have no entry yet.
	 */
	private static void getUsableEntInfoWrapResult(Map<String, String> entityNumIdMap,
			Map<String, Map<String, Set<String>>> allRelMap, final Map<String, String> cloudMap, final Map<String, String> appMap,
			final Map<String, String> entityMap, Row row) {
		String cloudId = row.getString("cloudl_id");
		String cloudName = row.getString("cloudl_name");
		String appId = row.getString("app_id");
		String appName = row.getString("app_name");
		String entityId = row.getString("entd_id");
		String entityNum = row.getString("entd_num");
		String entityName = row.getString("entd_name");

		String appNameFromMap = appMap.get(appId);
		if (StringUtils.isEmpty(appNameFromMap)) { // 没有则按照之前的逻辑获取
			String appRuntimeName = getAppName(appId);
			if (StringUtils.isNotEmpty(appRuntimeName)) {
				appName = appRuntimeName;
			}
			appMap.put(appId, appName); // 缓存一下，后面不用重复获取
		}
		String entityNameFromMap = entityMap.get(entityNum);
		if (StringUtils.isEmpty(entityNameFromMap)) { // 没有则按照之前的逻辑获取
			String entityRuntimeName = getRuntimeFormName(entityNum);
			if (StringUtils.isNotEmpty(entityRuntimeName)) {
				entityName = entityRuntimeName;
			}
			entityMap.put(entityNum, entityName);
		}

		cloudMap.put(cloudId, cloudName);
		entityNumIdMap.put(entityNum, entityId);
		allRelMap.computeIfAbsent(cloudId, k -> new HashMap<String, Set<String>>()).computeIfAbsent(appId,
				k -> new HashSet<String>()).add(entityNum);
	}

	/**
	 * 获取某用户某数据项及类型在指定实体的指定权限项下有权限的数据项ID
	 */
	public static HasPermDimObjResult getAllPermDimObjs(long pUserId, String pDimType, String pOrgView,
			String checkPermAppId, String entityNum, String itemId) {
		// Org-view-aware variant. The view is passed through to the cache together with the
		// dimension type.
		return UserHasPermDimObjCache.getAllHasPermDimObjs(Long.valueOf(pUserId), pDimType, pOrgView, checkPermAppId,
				entityNum, itemId);
	}
	
	/**
     * 已废弃，返回空列表
     */
    @Deprecated
    public static List<FuncPermItem> getAllFuncPermItemList() {
        return new ArrayList<FuncPermItem>(0);
    }
}
