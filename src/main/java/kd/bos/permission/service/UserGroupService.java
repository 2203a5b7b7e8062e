package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.MutexHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.enums.GrpUsrRuleConfTypeEnum;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgSyncUserParam;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.model.perm.req.usrgrp.GetUsrGrpReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;
import kd.bos.permission.service.usrgrp.UsrGrpRuleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Has only static members and no instance state; every method works directly against the database
 * or the form objects passed in.
 */
public class UserGroupService {
	private static final Log logger = LogFactory.getLog(UserGroupService.class);
	/**
	 * Resource project passed to every ResManager.loadKDString call, so message keys such as
	 * UserGroupService_0 are resolved within it.
	 */
	private static final String systemType = "bos-mservice-permission";
	/**
	 * Membership entity with one row per user, group and from_type; the assignment methods create
	 * rows of it through SaveServiceHelper.
	 */
	public static final String USERGROUPREL_MAIN_ENTITY_TYPE = "bos_usergroupstaff";
	/**
	 * user
	 */
	public static final String USERGROUPREL_PROP_USER = "user";
	/**
	 * user_id
	 */
	public static final String USERGROUPREL_PROP_USER_ID = "user_id";
	/**
	 * user.id
	 */
	private static final String USERGROUPREL_USER_DOT_ID = "user.id";
	/**
	 * Property path for reading the group id from membership query rows; the increment lookup in
	 * userAssignUserGroup selects and reads this same path.
	 */
	private static final String USERGROUPREL_USERGRP_DOT_ID = "usergroup.id";
	/**
	 * usergroup
	 */
	public static final String USERGROUPREL_PROP_USERGROUP = "usergroup";
	/**
	 * usergroup_id
	 */
	public static final String USERGROUPREL_PROP_USERGROUP_ID = "usergroup_id";
	/**
	 * from_type
	 */
	public static final String USERGROUPREL_PROP_FROM_TYPE = "from_type";
	/**
	 * 用户组继承业务实体
	 */
	public static final String USERGROUP_INH_MAIN_ENTITY_TYPE = "perm_usrgrp_inh";
	/**
	 * 父级用户组字段
	 */
	public static final String USERGROUP_INH_PROP_PARENT = "parent";
	/**
	 * 包含子叶用户组
	 */
	public static final String USERGROUP_INH_PROP_CHILDREN = "children";
	/**
	 * Id forms of the parent and children references, read from loaded inheritance objects in
	 * getAllInheritInfo and userGroupInherit.
	 */
	public static final String USERGROUP_INH_PROP_PARENT_ID = "parent_id";
	public static final String USERGROUP_INH_PROP_CHILDREN_ID = "children_id";
	/**
	 * Creator and creation-time fields stamped on every inheritance row created by the inherit
	 * methods.
	 */
	public static final String USERGROUP_INH_PROP_CREATERFIELD = "createrfield";
	public static final String USERGROUP_INH_PROP_CREATEDATEFIELD = "createdatefield";

	/**
	 * 用户组分类字段
	 */
	public static final String USERGROUP_USRGRPSTD = "usrgrpstd";

	/**
	 * 是否设置了用户同步规则字段
	 */
	public static final String USERGROUP_SETED_USRSYCRULE = "seted_usrsycrule";

	/**
	 * 用户组主实体
	 */
	public static final String USERGROUP_MAIN_ENTITY_TYPE = "bos_usrgrp";
	/**
	 * user
	 */
	public static final String USERGROUP_PROP_USER = "user";
	/**
	 * usergroup
	 */
	public static final String USERGROUP_PROP_USERGROUP = "usergroup";
	public static final String USER_MAIN_ENTITY_TYPE = "bos_user";

	/**
	 * 用户同步规则
	 */
	public static final String PERM_USRGRPSYNC_RULE = "perm_usrgrpsync_rule";

	/**
	 * Same entity number as USERGROUPREL_MAIN_ENTITY_TYPE; getAllUsersIdByUsrGrpStdId reads
	 * membership through this name.
	 */
	public static final String BOS_USERGROUPSTAFF = "bos_usergroupstaff";
	/**
	 * 用户组分类实体
	 */
	public static final String PERM_USERGROUPSTANDARD = "perm_usergroupstandard";
	/** 递归最大层级 **/
	public static final int RECURSIVE_MAX_LEVEL = 100;

	/**
	 * 用户的用户组关系变更
	 * 
	 * @param req
	 *            用户Id及其用户组Id列表、操作模式、操作原因、用户组中用户来源类型
	 * @return 返回处理结果描述，
	 */
	public static PermResult userAssignUserGroup(UserAssignUserGroupReq req) {

		// All inserts and deletes are collected in memory first and then applied in one
		// transaction: whole-user deletes, then per-pair cancels, then inserts. The add and del
		// sets are handed back in the result data so the WithPermLog caller can log and license
		// exactly the pairs that changed.
		Set<UsrGrpUser> forAddSet = new HashSet<>(8);
		Set<UsrGrpUser> forDelSet = new HashSet<UsrGrpUser>(8);
		boolean dataChange = false;

		// 信息提示描述
		StringBuilder tips = new StringBuilder();
		// The map holds the two sets by reference, so pairs added later are visible without
		// re-putting; dataChange is stored as a boxed copy, which is why it is put again after the
		// transaction.
		Map<String, Object> resultData = new HashMap<>(8);
		resultData.put("add", forAddSet);
		resultData.put("del", forDelSet);
		resultData.put("dataChange", dataChange);
		PermResult permResult = new PermResult();
		// Starts as failure; only a completed transaction body sets 0, and the WithPermLog callers
		// skip any result whose code is exactly -1.
		permResult.setCode(-1);
		permResult.setData(resultData);
		String reason = req.getReason();
		String methodName = "UserGroupService.userAssignUserGroup";
		Map<Long, Set<Long>> userIdAndGroupIdsMap = req.getUserIdAndGroupIdsMap();
		// 验证合法性
		if (CollectionUtils.isEmpty(userIdAndGroupIdsMap)) {
			tips.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
					new Object[] { "userIdAndGroupIdsMap" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}

		AssignModEnum mode = req.getMode();
		if (null == mode) {
			tips.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
					new Object[] { "mode" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}

		GrpUsrFromTypeEnum grpUsrFromTypeEnum = req.getGrpUsrFromTypeEnum();
		// An invalid from-type fails the whole request, not one user; the type string is stored on
		// every row this request creates.
		boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
		if (!check) {
			tips.append(ResManager.loadKDString("用户组中用户来源类型不合法。", "UserGroupService_1", systemType,
					new Object[] { "mode" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}
		// 用户组中用户来源类型
		String fromType = grpUsrFromTypeEnum.getType();

		// 这里是将要对一个用户进行处理
		List<Long> delUserIdList = new LinkedList<>();
		// Collects users whose named groups are removed one by one, while delUserIdList collects
		// users who lose every membership.
		Map<Long, Set<Object>> delUserGroupMap = new HashMap<>(8);

		List<DynamicObject> forAddObjs = new ArrayList<>(8);

		UsrGrpUser addUsrGrpUser = null;

		for (Entry<Long, Set<Long>> map : userIdAndGroupIdsMap.entrySet()) {
			Long userId = map.getKey();
			// 参数里用户分配的用户组
			Set<Long> paramUGIdSetForU = map.getValue();

			// A null or zero user id only adds a tip; the remaining users in the map are still
			// processed.
			if (null == userId || 0L == userId) {
				tips.append(ResManager.loadKDString("非法用户ID。", "UserGroupService_2", systemType, new Object[] {}));
				continue;
			}

			boolean paramUGIdSetForUIsEmpty = CollectionUtils.isEmpty(paramUGIdSetForU);

			// An empty group set is accepted only in cancel mode, where it means removing the user
			// from all groups.
			if (paramUGIdSetForUIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL != mode) {
				tips.append(String.format(ResManager.loadKDString("用户(%s)分配的用户组为空或非取消分配模式。", "UserGroupService_3",
						systemType, new Object[] {}), userId));
				continue;
			}

			if (paramUGIdSetForUIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				// Cancel with no groups: every membership row of this user is deleted later in the
				// transaction.
				delUserIdList.add(userId);
				continue;
			}

			// Cancel with groups removes only those pairs; for example user 5 with {10, 11} loses
			// rows (5,10) and (5,11) and keeps other groups.
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				delUserGroupMap.computeIfAbsent(userId, k -> new HashSet<>(paramUGIdSetForU.size()))
						.addAll(paramUGIdSetForU);
			}

			// Replace deletes all the user's rows first and then inserts one row per given group;
			// because the deletes run before the save, the new rows are not removed.
			if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
				delUserIdList.add(userId);
				for (Object userGroupId : paramUGIdSetForU) {
					DynamicObject newObj = BusinessDataServiceHelper
							.newDynamicObject(USERGROUPREL_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
					newObj.set(USERGROUPREL_PROP_USER, userId);
					newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);

					forAddObjs.add(newObj);

					// Records the pair for the permission log and licence step; the cast expects
					// the set to hold Long group ids.
					addUsrGrpUser = new UsrGrpUser((Long) userGroupId, userId, fromType);
					forAddSet.add(addUsrGrpUser);
				}
			}

			// Increment inserts only the requested groups the user does not already have.
			if (AssignModEnum.ASSIGNMODE_INCREMENT == mode) {
				// 数据库里用户已分配的用户组
				DynamicObjectCollection existUserIdAndUserGroupRelObjs = null;
				// Reads which of the requested groups already hold a row for this user.
				existUserIdAndUserGroupRelObjs = QueryServiceHelper.query(USERGROUPREL_MAIN_ENTITY_TYPE,
						USERGROUPREL_USERGRP_DOT_ID, 
						new QFilter[] {
						new QFilter(USERGROUPREL_PROP_USER, QCP.equals, userId),
						new QFilter(USERGROUPREL_PROP_USERGROUP, QCP.in, paramUGIdSetForU)});

				// A row count equal to the request size means every group is present, so nothing
				// is added; this short-cut counts rows rather than distinct ids.
				if (null != existUserIdAndUserGroupRelObjs
						&& existUserIdAndUserGroupRelObjs.size() == paramUGIdSetForU.size()) {
					tips.append(String.format(ResManager.loadKDString("用户(%s)分配的用户组都已分配。",
							"UserGroupService_4", systemType, new Object[] {}), userId));
					continue;
				}

				List<Long> groupIdLeaveList = new LinkedList<>();
				if (null != existUserIdAndUserGroupRelObjs) {
					// 数据库里用户已分配的用户组
					Set<Long> dbGroupIdSet = existUserIdAndUserGroupRelObjs.stream()
							.map(x -> ((DynamicObject) x).getLong(USERGROUPREL_USERGRP_DOT_ID))
							.collect(Collectors.toSet());
					// Request minus existing ids; for example request {10, 11, 12} with existing
					// {10} leaves [11, 12] to insert.
					groupIdLeaveList = ListUtil.removeAll(new LinkedList(paramUGIdSetForU),
							new LinkedList(dbGroupIdSet));
				}
				
				// Nothing left to add after the subtraction, so only a tip is recorded for this
				// user.
				if (CollectionUtils.isEmpty(groupIdLeaveList)) {
					tips.append(String.format(ResManager.loadKDString("用户(%s)分配的用户组都已分配。",
							"UserGroupService_4", systemType, new Object[] {}), userId));
					continue;
				}
				
				for (Long userGroupId : groupIdLeaveList) {
					DynamicObject newObj = BusinessDataServiceHelper
							.newDynamicObject(USERGROUPREL_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
					newObj.set(USERGROUPREL_PROP_USER, userId);
					newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);

					forAddObjs.add(newObj);

					addUsrGrpUser = new UsrGrpUser(userGroupId, userId, fromType);
					forAddSet.add(addUsrGrpUser);
				}
			}

		}

		// Joins or opens a transaction so every delete and insert for this request commits or
		// rolls back together.
		TXHandle h = TX.required();
		try {

		    if (!CollectionUtils.isEmpty(delUserIdList)) {
		        // Reads the rows before deleting them, so del holds what was really there; when
		        // none exist the delete is skipped and dataChange stays unchanged.
		        Set<UsrGrpUser> delUsrGrpSet = UserGroupHelper.getUsrGrpUserList(null,
		                new HashSet<Long>(delUserIdList));
		        if (null != delUsrGrpSet && !delUsrGrpSet.isEmpty()) {
		            forDelSet.addAll(delUsrGrpSet);
		            // User ids are Long values joined into the IN list, e.g. [5, 6] gives fuserid
		            // in (5,6).
		            List<String> delUserIds = delUserIdList.stream().map(String::valueOf).collect(Collectors.toList());
		            String delUserIdsStr = String.join(",", delUserIds);
		            StringBuilder sb = new StringBuilder();
		            sb.append("delete from t_sec_usergroupstaff where fuserid in (").append(delUserIdsStr).append(")");
		            DB.execute(DBRoute.basedata, sb.toString());
		            dataChange = true;
		        }
		    }

		    if (!CollectionUtils.isEmpty(delUserGroupMap)) {
		        for (Entry<Long, Set<Object>> map : delUserGroupMap.entrySet()) {

		            Long userId = map.getKey();
		            Set<Object> usrGrpIdSet = map.getValue();
		            Set<Long> collect = usrGrpIdSet.stream().map(x -> (Long) x).collect(Collectors.toSet());

		            // Reads the exact (group, user) rows to be cancelled first, both for the del
		            // set and to skip the delete when none exist.
		            Set<UsrGrpUser> delGroupUserSet = UserGroupHelper.getUsrGrpUserList(collect,
		                    Collections.singleton(userId));
		            if (null != delGroupUserSet && !delGroupUserSet.isEmpty()) {
		                forDelSet.addAll(delGroupUserSet);
		                List<String> usrGrpIdList = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		                String usrGrpIdStr = String.join(",", usrGrpIdList);
		                StringBuilder sb = new StringBuilder();
		                // Group ids go inline into the IN list while the single user id is bound
		                // as the one parameter that delUguByUserId supplies.
		                sb.append("delete from t_sec_usergroupstaff where fusergroupid in (").append(usrGrpIdStr).append(")").
		                append(" and fuserid = ?");
		                delUguByUserId(userId, sb);
		                dataChange = true;
		            }

		        }
		    }

		    if (!CollectionUtils.isEmpty(forAddObjs)) {
		        // One batch save covers the new rows of every user in the request.
		        SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
		        dataChange = true;
		    }

		    // Success even when some users were skipped; their reasons stay in the tips message.
		    permResult.setCode(0);
		    permResult.setMsg(tips.toString());
		    resultData.put("dataChange", dataChange);

		} catch (Exception e) {
		    // Any failure rolls the transaction back and is rethrown with the request reason, so
		    // callers see an exception rather than a -1 result.
		    logger.warn("{}, reason:{}, exception", methodName, reason, e);
		    h.markRollback();
		    throw new KDBizException(String.format("reason: %s, exception: %s", reason, e.getMessage()));
		} finally {
		    if (h != null) {
		        h.close();
		    }
		}

		return permResult;
	}

	/**
	 * Executes the given statement with one bound value, so the SQL must contain exactly one
	 * placeholder; userGroupsAssignUser reuses it and binds a group id instead of a user id.
	 */
	private static void delUguByUserId(Long userId, StringBuilder sb) {
		DB.execute(DBRoute.basedata, sb.toString(), new Object[] {userId});
	}

	/**
	 * 用户的用户组关系变更
	 * 
	 * @param reqList
	 *            批量请求
	 * @param permLogReq
	 *            权限日志公用参数
	 * @return PermResult
	 */
	public static PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> reqList,
			PermLogReq permLogReq) {

		// Runs each request on its own, skips those that fail validation or change nothing, and
		// only after the loop clears caches, grants licences and writes one log entry covering all
		// requests. Any exception, including one rethrown by userAssignUserGroup, becomes a fail
		// result instead of propagating.
		try {
			StringBuilder resultMsg = new StringBuilder();
			if (null == reqList || reqList.isEmpty()) {
				resultMsg.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
						new Object[] { "reqList" }));
				return PermResult.fail(resultMsg);
			}

			// 是否需要记录日志
			boolean needPermLog = false;
			// Logging needs both the request flag and the system switch; a null permLogReq raises
			// an exception here that the outer catch turns into a fail result.
			if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
				needPermLog = true;
			}

			// 权限是否有发生变更
			boolean dataChange = false;

			// 需要权限日志源头处理的关系数据
			Set<UsrGrpUser> forAddSet = new HashSet<UsrGrpUser>(8);
			Set<UsrGrpUser> forDelSet = new HashSet<UsrGrpUser>(8);

			PermResult one = null;
			Map<String, Object> oneMap = null;
			Set<UsrGrpUser> oneAddSet = null;
			Set<UsrGrpUser> oneDelSet = null;
			boolean oneDataChange;

			for (UserAssignUserGroupReq req : reqList) {

				one = userAssignUserGroup(req);
				// A request that failed validation is skipped, and its tips message is not carried
				// into the result.
				if (-1 == one.getCode()) {
					continue;
				}

				oneMap = (Map<String, Object>) one.getData();
				oneDataChange = (boolean) oneMap.get("dataChange");
				if (!oneDataChange) {
					continue;
				}

				// Only ever set to true here, so one changing request is enough to trigger cache
				// clearing and licensing.
				dataChange = oneDataChange;
				// Without logging the per-request sets and messages are not gathered, because only
				// the log step needs them.
				if (!needPermLog) {
					continue;
				}

				oneAddSet = (Set<UsrGrpUser>) oneMap.get("add");
				if (null != oneAddSet && !oneAddSet.isEmpty()) {
					forAddSet.addAll(oneAddSet);
				}
				oneDelSet = (Set<UsrGrpUser>) oneMap.get("del");
				if (null != oneDelSet && !oneDelSet.isEmpty()) {
					forDelSet.addAll(oneDelSet);
				}

				// Per-request tips reach the returned message only on this logging path.
				resultMsg.append(one.getMsg());
			}

			// Cache clearing runs once for the batch and only when some request changed data.
			if (dataChange) {
				CacheMrg.clearAllCache();
				CacheMrg.clearHasEnableOldAdmin();
				// Only added pairs are passed to licensing; removed pairs are not sent anywhere
				// here.
				userGroupUser2Lic(forAddSet, resultMsg);
			}

			if (needPermLog && dataChange) {
				userGroupsAssignUser2PermLog(forAddSet, forDelSet, permLogReq, resultMsg);
			}

			return PermResult.ok(resultMsg);
		} catch (Exception e) {
			logger.warn("UserGroupService.userAssignUserGroupWithPermLog, exception", e);
			return PermResult.fail(e.getLocalizedMessage());
		}
	}

	/**
	 * Groups the added pairs by group and asks the licence service to register each group's users
	 * for the apps and entities tied to that group.
	 */
	private static void userGroupUser2Lic(Set<UsrGrpUser> forAddSet, StringBuilder resultMsg) {
		try {
			// Nothing was added, so no licence call is made.
			if (null == forAddSet || forAddSet.isEmpty()) {
				return;
			}

			// Example: pairs (g1,u1), (g1,u2), (g2,u3) give {g1:[u1,u2], g2:[u3]}, so one licence
			// call is made per group.
			Map<Long, Set<Long>> grpUserIdSetMap = new HashMap<>(8);
			for (UsrGrpUser usrGrpUser : forAddSet) {
				grpUserIdSetMap.computeIfAbsent(usrGrpUser.getUsrGrpId(), k -> new HashSet<>()).add(usrGrpUser.getUserId());
			}

			Set<Long> usrGrpIdSet = grpUserIdSetMap.keySet();
			// Maps each group to app number and its entity numbers; groups missing from this map
			// get no licence call.
			Map<Long, Map<String, Set<String>>> usrGrpIdAppEntSetMap = 
			        UserGroupHelper.getUsrGrpIdAppEntSetMap(usrGrpIdSet);
			if (null == usrGrpIdAppEntSetMap || usrGrpIdAppEntSetMap.isEmpty()) {
				return;
			}

			for (Entry<Long, Map<String, Set<String>>> entry : usrGrpIdAppEntSetMap.entrySet()) {
				Long usrGrpId = entry.getKey();
				Map<String, Set<String>> value = entry.getValue();
				Set<Long> userIdSet = grpUserIdSetMap.get(usrGrpId);
				// Skips groups with no added users or no app mapping.
				if (null == userIdSet || userIdSet.isEmpty()) {
					continue;
				}
				if (null == value || value.isEmpty()) {
					continue;
				}

				// Converts each entity set to a list keyed by app, the shape the licence API
				// takes.
				Map<String, List<String>> appEntityMap = new HashMap<>(value.size());
				for (Entry<String, Set<String>> appEntityEntry : value.entrySet()) {
					appEntityMap.put(appEntityEntry.getKey(), new ArrayList<>(appEntityEntry.getValue()));
				}
				LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appEntityMap);
			}
		} catch (Exception e) {
			// Errors are logged and appended to the result message rather than thrown, so a
			// licence failure does not undo the committed membership change.
			logger.warn("UserGroupService.userGroupUser2Lic error.", e);
			String lineSep = System.getProperty("line.separator");
			resultMsg.append("UserGroupService.userGroupUser2Lic error.")
			.append(lineSep)
			.append(e.getMessage())
			.append(lineSep);
		}
	}

	/**
	 * 用户组分配用户
	 * 
	 * @param req
	 *            用户组Id及其用户Id列表、操作模式、操作原因、用户组中用户来源类型
	 * @return 返回处理结果描述，
	 */
	public static PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {

		// Mirrors userAssignUserGroup with the group as the key and its users as the values, using
		// the same result shape, code values and transaction order. The one difference is the
		// increment lookup, which goes through getExistUserIdAndUserGroupRelObjs so large user
		// sets are checked in parallel slices.
		Set<UsrGrpUser> forAddSet = new HashSet<>(8);
		Set<UsrGrpUser> forDelSet = new HashSet<>(8);
		boolean dataChange = false;

		// 信息提示描述
		StringBuilder tips = new StringBuilder();
		Map<String, Object> resultData = new HashMap<>(8);
		resultData.put("add", forAddSet);
		resultData.put("del", forDelSet);
		resultData.put("dataChange", dataChange);
		PermResult permResult = new PermResult();
		permResult.setCode(-1);
		permResult.setData(resultData);
		String reason = req.getReason();
		String methodName = "UserGroupService.userGroupsAssignUser";
		// Keys are group ids and values are the users to assign, cancel or replace for that group.
		Map<Long, Set<Long>> groupIdAndUserIdsMap = req.getGroupIdAndUserIdsMap();
		// 验证合法性
		if (CollectionUtils.isEmpty(groupIdAndUserIdsMap)) {
			tips.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
					new Object[] { "groupIdAndUserIdsMap" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}

		AssignModEnum mode = req.getMode();
		if (null == mode) {
			tips.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
					new Object[] { "mode" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}

		GrpUsrFromTypeEnum grpUsrFromTypeEnum = req.getGrpUsrFromTypeEnum();
		boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
		if (!check) {
			tips.append(ResManager.loadKDString("用户组中用户来源类型不合法。", "UserGroupService_1", systemType,
					new Object[] { "mode" }));
			permResult.setMsg(tips.toString());
			return permResult;
		}
		// 用户组中用户来源类型
		String fromType = grpUsrFromTypeEnum.getType();

		// 这里是将要对一个用户组进行处理
		List<Long> delUserGroupIdList = new LinkedList<>();
		// Collects groups that lose only the named users, while delUserGroupIdList collects groups
		// that lose every member.
		Map<Long, Set<Object>> delGroupUserMap = new HashMap<>(8);

		List<DynamicObject> forAddObjs = new ArrayList<>(8);
		UsrGrpUser addUsrGrpUser = null;
		for (Entry<Long, Set<Long>> map : groupIdAndUserIdsMap.entrySet()) {
			Long userGroupId = map.getKey();
			// 参数里用户组被分配的用户
			Set<Long> paramUIdSetForG = map.getValue();

			// A null or zero group id only adds a tip; other groups still proceed.
			if (null == userGroupId || 0L == userGroupId) {
				tips.append(ResManager.loadKDString("用户组ID非法。", "UserGroupService_5", systemType,
						new Object[] {}));
				continue;
			}

			boolean paramUIdSetForGIsEmpty = CollectionUtils.isEmpty(paramUIdSetForG);

			// An empty user set is accepted only in cancel mode, where it empties the group
			// completely.
			if (paramUIdSetForGIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL != mode) {
				tips.append(String.format(ResManager.loadKDString("用户组(%s)分配的用户为空或非取消分配模式。",
						"UserGroupService_6", systemType, new Object[] {}), userGroupId));
				continue;
			}

			if (paramUIdSetForGIsEmpty && AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				delUserGroupIdList.add(userGroupId);
				continue;
			}

			// Cancel with users removes just those pairs, e.g. group 10 with users {5, 6} loses
			// rows (5,10) and (6,10).
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				delGroupUserMap.computeIfAbsent(userGroupId, k -> new HashSet<>(paramUIdSetForG.size()))
						.addAll(paramUIdSetForG);
			}

			// Replace empties the group first in the transaction and then inserts one row per
			// given user.
			if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
				delUserGroupIdList.add(userGroupId);
				for (Object userId : paramUIdSetForG) {
					DynamicObject newObj = BusinessDataServiceHelper
							.newDynamicObject(USERGROUPREL_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
					newObj.set(USERGROUPREL_PROP_USER, userId);
					newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);

					forAddObjs.add(newObj);
					// The cast expects the user set to hold Long values.
					addUsrGrpUser = new UsrGrpUser(userGroupId, (Long) userId, fromType);
					forAddSet.add(addUsrGrpUser);
				}
			}

			if (AssignModEnum.ASSIGNMODE_INCREMENT == mode) {
				// 数据库里用户组已分配的用户
				DynamicObject[] existUserIdAndUserGroupRelObjs = null;
				// Reads the requested users who already belong to this group, queried in parallel
				// slices.
				existUserIdAndUserGroupRelObjs = getExistUserIdAndUserGroupRelObjs(userGroupId, paramUIdSetForG);

				// Equal counts mean every requested user is already a member, so nothing is added
				// for this group.
				if (null != existUserIdAndUserGroupRelObjs
						&& existUserIdAndUserGroupRelObjs.length == paramUIdSetForG.size()) {
					tips.append(String.format(ResManager.loadKDString("用户组(%s)分配的用户都已分配。",
							"UserGroupService_7", systemType, new Object[] {}), userGroupId));
					continue;
				}

				List<Long> userIdLeaveList = new LinkedList<>();
				if (null != existUserIdAndUserGroupRelObjs) {
					// 数据库里用户组已分配的用户
					Set<Long> DBRelateUserIdSetForG = Arrays.stream(existUserIdAndUserGroupRelObjs)
							.map(x -> x.getLong(USERGROUPREL_USER_DOT_ID)).collect(Collectors.toSet());
					// Request minus existing users; e.g. request {5, 6, 7} with members {6} leaves
					// [5, 7].
					userIdLeaveList = ListUtil.removeAll(new LinkedList(paramUIdSetForG),
							new LinkedList(DBRelateUserIdSetForG));
				}
				if (CollectionUtils.isEmpty(userIdLeaveList)) {
					tips.append(String.format(ResManager.loadKDString("用户组(%s)分配的用户都已分配。",
							"UserGroupService_7", systemType, new Object[] {}), userGroupId));
					continue;
				}
				for (Long userId : userIdLeaveList) {
					DynamicObject newObj = BusinessDataServiceHelper
							.newDynamicObject(USERGROUPREL_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUPREL_PROP_USERGROUP, userGroupId);
					newObj.set(USERGROUPREL_PROP_USER, userId);
					newObj.set(USERGROUPREL_PROP_FROM_TYPE, fromType);

					forAddObjs.add(newObj);
					addUsrGrpUser = new UsrGrpUser(userGroupId, userId, fromType);
					forAddSet.add(addUsrGrpUser);
				}
			}

		}

		// Joins or opens a transaction so the group deletes, pair cancels and inserts commit or
		// roll back together.
		TXHandle h = TX.required();
		try {
			if (!CollectionUtils.isEmpty(delUserGroupIdList)) {
				// Reads the rows about to be deleted, so del reflects real rows and an empty group
				// triggers no delete.
				Set<UsrGrpUser> delUsrGrpSet = UserGroupHelper.getUsrGrpUserList(
				        new HashSet<Long>(delUserGroupIdList),null);
				if (null != delUsrGrpSet && !delUsrGrpSet.isEmpty()) {
					forDelSet.addAll(delUsrGrpSet);
					List<String> delUgIds = 
					        delUserGroupIdList.stream().map(String::valueOf).collect(Collectors.toList());
					String delUgIdsStr = String.join(",", delUgIds);
					StringBuilder sb = new StringBuilder();
					// Group ids are Long values joined inline, e.g. [10, 11] gives fusergroupid in
					// (10,11).
					sb.append("delete from t_sec_usergroupstaff where fusergroupid in (").append(delUgIdsStr).append(")");
					DB.execute(DBRoute.basedata, sb.toString());
					dataChange = true;
				}
			}

			if (!CollectionUtils.isEmpty(delGroupUserMap)) {
				for (Entry<Long, Set<Object>> map : delGroupUserMap.entrySet()) {
					
					Set<Object> userIdSet = map.getValue();
					Set<Long> collect = userIdSet.stream().map(x -> (Long) x).collect(Collectors.toSet());
					
					Long usrGrpId = map.getKey();
					// Reads the exact (group, user) rows to cancel before deleting them, both for
					// the log and to skip empty cancels.
					Set<UsrGrpUser> delGroupUserSet = UserGroupHelper.getUsrGrpUserList(
					        Collections.singleton(usrGrpId), collect);
					
					if (null != delGroupUserSet && !delGroupUserSet.isEmpty()) {
						forDelSet.addAll(delGroupUserSet);
						List<String> userIdList = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		                String userIdStr = String.join(",", userIdList);
		                StringBuilder sb = new StringBuilder();
		                // User ids go inline into the IN list and the group id is the single bound
		                // parameter supplied through delUguByUserId.
		                sb.append("delete from t_sec_usergroupstaff where fuserid in (").append(userIdStr).append(")").
		                append(" and fusergroupid = ?");
		                delUguByUserId(usrGrpId, sb);
						dataChange = true;
					}
				}
			}

			if (!CollectionUtils.isEmpty(forAddObjs)) {
				// One batch save for all new rows from every group in the request.
				SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
				dataChange = true;
			}

			// Success even when some groups were skipped; their reasons remain in the tips.
			permResult.setCode(0);
			permResult.setMsg(tips.toString());
			resultData.put("dataChange", dataChange);

		} catch (Exception e) {
			// Rolls back and rethrows with the request reason, so the caller gets an exception
			// rather than -1.
			logger.warn("{}, reason:{}, exception", methodName, reason, e);
			h.markRollback();
			throw new KDBizException(String.format("reason: %s, exception: %s", reason, e.getMessage()));
		} finally {
			if (h != null) {
				h.close();
			}
		}

		return permResult;
	}

	private static DynamicObject[] getExistUserIdAndUserGroupRelObjs(Long userGroupId, Set<Long> paramUIdSetForG) {
		// A null or zero group, or an empty user set, yields an empty array, which the caller
		// treats as no existing members.
		if (null == userGroupId || Objects.equals(0L, userGroupId)) {
			return new DynamicObject[] {};
		}
		if (null == paramUIdSetForG || paramUIdSetForG.isEmpty()) {
			return new DynamicObject[] {};
		}

		// Sizes the slices from the 5000 batch constant through SqlUtil.getBatchCount, so each IN
		// query carries a bounded part of the ids.
		int m = SqlUtil.getBatchCount(PermHelperConst.SQL_INSERT_BATCH_NUM_5000, paramUIdSetForG.size());
		List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(paramUIdSetForG), m);

		int avgSize = listAvg.size();

		List<Future<DynamicObjectCollection>> futureList = new ArrayList<>(avgSize);

		// Copies the loop index into a final local because the anonymous Callable can only capture
		// effectively final variables.
		for (int i = 0; i < avgSize; i++) {
			int finalI = i;
			// One membership query per slice is submitted to the permission thread pool under its
			// own task type.
			futureList.add(PermThreadPools.submit(new Callable() {
				@Override
				public Object call() throws Exception {
					DynamicObjectCollection existUserIdAndUserGroupRelObjs;
					try {
						existUserIdAndUserGroupRelObjs = QueryServiceHelper.query(USERGROUPREL_MAIN_ENTITY_TYPE,
								USERGROUPREL_USER_DOT_ID, new QFilter[] {
										new QFilter(USERGROUPREL_PROP_USER, QCP.in, listAvg.get(finalI)),
										new QFilter(USERGROUPREL_PROP_USERGROUP, QCP.equals, userGroupId) });

						return existUserIdAndUserGroupRelObjs;
					} catch (Exception e) {
						// The failure is wrapped as KDBizException; it reaches the waiting loop
						// below through future.get.
						logger.warn("UserGroupService.getExistUserIdAndUserGroupRelObjs.call error.", e);
						throw new KDBizException(new ErrorCode("0", e.getMessage()));
					}

				}
			}, PermTaskType.PERM_GETEXISTUSERIDANDUSERGROUPRELOBJS));
		}

		List<DynamicObject> list = new ArrayList<>(10);
		// Waits on the futures in submit order; the first failure throws KDBizException and the
		// remaining results are not read.
		for (Future<DynamicObjectCollection> future : futureList) {
			DynamicObjectCollection o;
			List<DynamicObject> objects;
			try {
				o = future.get();
				// A slice with no existing members contributes nothing.
				if (null == o || o.isEmpty()) {
					continue;
				}

				objects = o.stream().collect(Collectors.toList());
				list.addAll(objects);
			} catch (Exception e) {
				logger.warn("UserGroupService.getExistUserIdAndUserGroupRelObjs, for futureList error.", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}

		// One entry per existing membership across all slices, each carrying the user id.
		return list.toArray(new DynamicObject[list.size()]);
	}

	/**
	 * 用户组分配用户，含日志记录
	 * 
	 * @param reqList
	 *            批量请求
	 * @param permLogReq
	 *            权限日志公用参数
	 * @return PermResult
	 */
	public static PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList,
			PermLogReq permLogReq) {
		// Same batching, caching, licensing and logging flow as userAssignUserGroupWithPermLog,
		// but each request goes through userGroupsAssignUser; dealOneGroup calls it with one
		// cancel and one increment request.
		try {
			StringBuilder resultMsg = new StringBuilder();
			if (null == reqList || reqList.isEmpty()) {
				resultMsg.append(ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
						new Object[] { "reqList" }));
				return PermResult.fail(resultMsg);
			}

			// 是否需要记录日志
			boolean needPermLog = false;
			// Logging needs the request flag and the system switch; a null permLogReq raises an
			// exception that becomes a fail result.
			if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
				needPermLog = true;
			}

			// 权限是否有发生变更
			boolean dataChange = false;

			// 需要权限日志源头处理的关系数据
			Set<UsrGrpUser> forAddSet = new HashSet<UsrGrpUser>(8);
			Set<UsrGrpUser> forDelSet = new HashSet<UsrGrpUser>(8);

			PermResult one = null;
			Map<String, Object> oneMap = null;
			Set<UsrGrpUser> oneAddSet = null;
			Set<UsrGrpUser> oneDelSet = null;
			boolean oneDataChange;

			for (UserGroupAssignUserReq req : reqList) {

				one = userGroupsAssignUser(req);
				// Requests that failed validation, such as the empty maps dealOneGroup may pass,
				// are skipped here.
				if (-1 == one.getCode()) {
					continue;
				}

				oneMap = (Map<String, Object>) one.getData();
				oneDataChange = (boolean) oneMap.get("dataChange");
				if (!oneDataChange) {
					continue;
				}

				// Set only to true, so any changing request triggers the cache and licence steps.
				dataChange = oneDataChange;
				if (!needPermLog) {
					continue;
				}

				oneAddSet = (Set<UsrGrpUser>) oneMap.get("add");
				if (null != oneAddSet && !oneAddSet.isEmpty()) {
					forAddSet.addAll(oneAddSet);
				}
				oneDelSet = (Set<UsrGrpUser>) oneMap.get("del");
				if (null != oneDelSet && !oneDelSet.isEmpty()) {
					forDelSet.addAll(oneDelSet);
				}

				// Per-request tips are appended only when logging is on.
				resultMsg.append(one.getMsg());
			}

			if (dataChange) {
				CacheMrg.clearAllCache();
				CacheMrg.clearHasEnableOldAdmin();
				// Licences are granted only for added pairs; removals are not passed on.
				userGroupUser2Lic(forAddSet, resultMsg);
			}

			if (needPermLog && dataChange) {
				userGroupsAssignUser2PermLog(forAddSet, forDelSet, permLogReq, resultMsg);
			}

			return PermResult.ok(resultMsg);
		} catch (Exception e) {
			logger.warn("UserGroupService.userGroupsAssignUserWithPermLog, exception", e);
			return PermResult.fail(e.getLocalizedMessage());
		}
	}

	/**
	 * 记录“用户分配关系数据变更”权限日志
	 * 
	 * @param forAddSet
	 *            新增用户组用户
	 * @param forDelSet
	 *            删除用户组用户
	 * @param permLogReq
	 *            权限日志公用参数
	 * @param resultMsg
	 *            反馈结果
	 */
	private static void userGroupsAssignUser2PermLog(Set<UsrGrpUser> forAddSet, Set<UsrGrpUser> forDelSet,
			PermLogReq permLogReq, StringBuilder resultMsg) {

		// Builds one permission log entry whose diff lists the added and removed pairs, then
		// writes it through BDLogHelper.
		try {
			// Validates the common log parameters; a failure is caught below and reported in
			// resultMsg.
			permLogReq.check(false);

			// diffMap always holds add and del lists, empty when nothing changed, plus the request
			// language, so the stored diff keeps a fixed shape.
			Map<String, Object> diffMap = new HashMap<>(4);
			diffMap.put("langStr", RequestContext.get().getLang().name());
			diffMap.put("add", new ArrayList<>(1));
			diffMap.put("del", new ArrayList<>(1));
			if (!CollectionUtils.isEmpty(forAddSet)) {
				diffMap.put("add", new ArrayList<>(forAddSet));
			}
			if (!CollectionUtils.isEmpty(forDelSet)) {
				diffMap.put("del", new ArrayList<>(forDelSet));
			}

			String formNum = permLogReq.getFormIdentity();
			// Uses the caller's app id when given, otherwise derives it from the form number
			// through AppHelper.
			String appId = StringUtils.isEmpty(permLogReq.getAppId()) ? AppHelper.getCurAppId(formNum, "")
					: permLogReq.getAppId();
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

			Map<String, Object> map = new HashMap<>(20);

			// Uses the caller's own log number when getPermNumberSelfGen is true, otherwise draws
			// a new one from PermLogUtil.
			map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber()
					: PermLogUtil.getPermLogFnumber());
			map.put("busi_from", permLogReq.getBusiFrom());
			map.put("busi_type", permLogReq.getBusiType());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", permLogReq.getOp());
			map.put("opbtn", permLogReq.getOpbtn());
			map.put("interface_method", permLogReq.getInterfaceMethod());
			map.put("op_item_id", permLogReq.getOpItemId());
			map.put("op_item_number", permLogReq.getOpItemNumber());
			map.put("op_item_name", permLogReq.getOpItemName());
			// The diff is serialised to JSON with Jackson and then compressed by StrUtil.compress
			// before storage.
			map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
			map.put("oper_id", RequestContext.get().getCurrUserId());
			map.put("oper_org_id", RequestContext.get().getOrgId());
			map.put("oper_time", permLogReq.getOperTime());
			map.put("client_type", permLogReq.getClientType());
			map.put("client_ip", permLogReq.getClientIp());
			map.put("client_name", permLogReq.getClientType());

			List<Map<String, Object>> list = new ArrayList<>();
			list.add(map);

			// A one-entry list of type PERM is written.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Errors are reported into resultMsg rather than thrown, so the committed membership
			// change stands.
			logger.warn("UserGroupService.userGroupsAssignUser2PermLog error.", e);
			String lineSep = System.getProperty("line.separator");
			resultMsg.append("UserGroupService.userGroupsAssignUser2PermLog error.").append(lineSep)
					.append(e.getMessage()).append(lineSep);
		}
	}

	/**
	 * 用户组继承
	 * 
	 * @param childUserGroupId 子用户组Id
	 * @param parentUserGroupIds 父用户组Id列表
	 * @param mode 操作模式
	 * @param processInfo 处理信息
	 * @return
	 */
	public static boolean userGroupInherit(Long childUserGroupId, List<Long> parentUserGroupIds, AssignModEnum mode,
			StringBuilder processInfo) {
		// A null processInfo is replaced by a local builder, so the caller then only sees the
		// boolean result.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		
		// Parameter checks run before any transaction is opened.
		if (childUserGroupId == null || childUserGroupId == 0L) {
			processInfo.append("childUserGroupId can't be null or 0L");
			return false;
		}
		if (mode == null) {
			processInfo.append("mode can't be null");
			return false;
		}
		boolean parentGroupIdsIsEmpty = (parentUserGroupIds == null || parentUserGroupIds.isEmpty());
		// Only cancel mode may omit parents, where it means dropping all parents of the child.
		if (AssignModEnum.ASSIGNMODE_CANCEL != mode && parentGroupIdsIsEmpty) {
			processInfo.append("parentGroupIds can't be null or empty when it isn't cancel mode");
			return false;
		}

		// The current user is stamped as creator on each inheritance row created below.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		// Deletes and saves in this method share one transaction.
		TXHandle h = TX.required();
		try {
			// The child group must exist; otherwise false is returned with a message.
			boolean existUserGrp = QueryServiceHelper.exists(USERGROUP_MAIN_ENTITY_TYPE, childUserGroupId);
			if (!existUserGrp) {
				processInfo.append("childUserGroupId doesn't exist");
				return false;
			}
			
			// Cancel with no parents removes every link where this group is the child.
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode && parentGroupIdsIsEmpty) {
				DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[] {
						new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.equals, childUserGroupId) });
				return true;
			}
			
			assert parentUserGroupIds != null;
			
			// Keeps only parents that exist; e.g. [1, 2, 99] with 99 missing continues with {1,
			// 2}, and 99 is ignored without a message.
			List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys(USERGROUP_MAIN_ENTITY_TYPE,
					new QFilter("id", QCP.in, parentUserGroupIds).toArray(), "", -1);
			if (queryPrimaryKeys == null || queryPrimaryKeys.isEmpty()) {
				processInfo.append("all parentGroupIds don't exist");
				return false;
			}
			Set<Object> parentUserGroupIdsExistInDB = new HashSet<>(queryPrimaryKeys);
			
			// Cancel with parents removes only the links to those existing parents.
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
						new QFilter[] { new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.equals, childUserGroupId),
								new QFilter(USERGROUP_INH_PROP_PARENT, QCP.in, parentUserGroupIdsExistInDB)
						});
				return true;
			}
			
			// One snapshot of all links is taken before any delete in this call and used by every
			// cycle check below.
			Object[] allInheritInfo = getAllInheritInfo();
			
			if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
				// Replace removes every current parent link of the child before adding the new
				// ones.
				DeleteServiceHelper.delete(UserGroupService.USERGROUP_INH_MAIN_ENTITY_TYPE,
						new QFilter[] { new QFilter(UserGroupService.USERGROUP_INH_PROP_CHILDREN, QCP.equals, childUserGroupId) });
				// 防成环校验，存在环，不保存，processInfo记录信息
				List<DynamicObject> forAddObjs = new ArrayList<>(8);
				int notProperIdCount = 0;
				for (Object parentUserGroupId : parentUserGroupIdsExistInDB) {
					// With isInherit true this asks whether the candidate parent already sits
					// below the child; e.g. with 1 as parent of 2, making 2 a parent of 1 is
					// rejected.
					if (UserGroupService.existCircularInheritance(allInheritInfo, childUserGroupId, (Long) parentUserGroupId, true)) {
						notProperIdCount++;
						continue;
					}
					DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
					newObj.set(USERGROUP_INH_PROP_CHILDREN, childUserGroupId);
					newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
					newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());

					forAddObjs.add(newObj);
				}

				// If every candidate is rejected the method returns false; when only some are, the
				// rest are saved and a note is added.
				if (notProperIdCount == parentUserGroupIdsExistInDB.size()) {
					processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
					h.markRollback();
					return false;
				} else if (notProperIdCount > 0) {
					processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
				}

				if (forAddObjs != null && !forAddObjs.isEmpty()) {
					SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
				}
				
				return true;
			}
			
			// Increment: loads existing links between the child and the requested parents.
			DynamicObject[] existInheritRelObjs = BusinessDataServiceHelper.load(USERGROUP_INH_MAIN_ENTITY_TYPE,
        			USERGROUP_INH_PROP_PARENT, new QFilter[] {
        			new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.equals, childUserGroupId),
        			new QFilter(USERGROUP_INH_PROP_PARENT, QCP.in, parentUserGroupIdsExistInDB)});
			
			// Every requested parent is already linked, so nothing is added and false is returned.
			if (existInheritRelObjs != null && existInheritRelObjs.length == parentUserGroupIdsExistInDB.size()) {
				processInfo.append("all parentUserGroupIdsExistInDB have been inherited");
				return false;
			}
			
			if (existInheritRelObjs != null) {
				for (DynamicObject existUserGroupObj : existInheritRelObjs) {
				    // Removes parents that are already linked, matched by parent_id.
				    parentUserGroupIdsExistInDB.remove(existUserGroupObj.get(USERGROUP_INH_PROP_PARENT_ID));
				}
			}

			// All remaining parents were already linked.
			if (parentUserGroupIdsExistInDB.isEmpty()) {
				processInfo.append("all parentUserGroupIdsExistInDB have been inherited");
				return false;
			}

			// 防成环校验，存在环，不保存，processInfo记录信息
			List<DynamicObject> forAddObjs = new ArrayList<>(8);
			int notProperIdCount = 0;
			for (Object parentUserGroupId : parentUserGroupIdsExistInDB) {
                // Same cycle check as in replace mode, using the snapshot taken above.
                if(UserGroupService.existCircularInheritance(allInheritInfo, childUserGroupId, (Long) parentUserGroupId, true)) {
                    notProperIdCount++;
                    continue;
                }
				DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
				newObj.set(USERGROUP_INH_PROP_CHILDREN, childUserGroupId);
				newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
				newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
				newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());

				forAddObjs.add(newObj);
			}
			// All candidates rejected gives false; some rejected still saves the others.
			if (notProperIdCount == parentUserGroupIdsExistInDB.size()) {
				processInfo.append("all parentUserGroupIdsExistInDB may cause circular Inheritance");
				return false;
			} else if (notProperIdCount > 0) {
				processInfo.append("some parentUserGroupIdsExistInDB may cause circular Inheritance");
			}

			// Saves the new links for all parents that passed the check.
			SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
			return true;
		} catch (Exception e) {
			// Any exception rolls back and returns false; the cause appears only in the log, not
			// in processInfo.
			logger.warn("userGroupInherit() exception", e);
			h.markRollback();
			return false;
		} finally {
			if (h != null) {
				h.close();
			}
		}
		
	}
	
	/**
	 * 获取所有继承信息，map1: key：childGroupId, value:inheritParent map集合，map2: key:parentGroupId, value:
	 * inheritChildren
	 * 
	 * @return
	 */
	public static Object[] getAllInheritInfo() {
		// Loads every inheritance row through the cache and returns two adjacency maps: index 0
		// maps child to its parents and index 1 maps parent to its children. Example: rows (parent
		// 1, child 2) and (parent 1, child 3) give [{2:{1}, 3:{1}}, {1:{2, 3}}]; callers cast the
		// elements back to Map<Long, Set<Long>>.
		Map<Object, DynamicObject> allInheritData = BusinessDataServiceHelper
				.loadFromCache(USERGROUP_INH_MAIN_ENTITY_TYPE, null);
		Map<Long, Set<Long>> inheritMap = new HashMap<>();
        Map<Long, Set<Long>> beInheritedMap = new HashMap<>();
		for (DynamicObject userGroupInheritDObj : allInheritData.values()) {
			Long parentId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_PARENT_ID);
			Long childId = userGroupInheritDObj.getLong(USERGROUP_INH_PROP_CHILDREN_ID);
			inheritMap.computeIfAbsent(childId, k -> new HashSet<Long>()).add(parentId);
			
			beInheritedMap.computeIfAbsent(parentId, k -> new HashSet<Long>()).add(childId);
		}
		return new Object[] { inheritMap, beInheritedMap };
	}

	/**
	 ** <pre> 
	 * 判断是否存在循环继承
	 * 集合内递归为循环继承
	 * 需校验双向，父成子环，子成父环
	 * </pre>
     * @param allInheritData 继承关系数据
     * @param curId 当前被分配的操作对象
     * @param otherId 被分配者的关系对象Id
	 * @return
	 */
	public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId, boolean isInherit) {
		
		// Starts the search with a fresh depth counter.
		return existCircularInheritance(allInheritData, curId, otherId, isInherit, null);
	}
	
	/**
	 * <pre> 
	 * 判断是否存在循环继承 : 集合内递归为循环继承 
	 * </pre>
     * @param allInheritData 继承关系数据
     * @param curId 当前被分配的操作对象
     * @param otherId 被分配者的关系对象Id
	 * @param isInherit 是否继承
	 * @param recursiveLevel 递归层级
	 * @return
	 */
	public static boolean existCircularInheritance(Object[] allInheritData, Long curId, Long otherId, boolean isInherit, AtomicInteger recursiveLevel) {
		// One counter object is passed down through all recursive calls of this search.
		if (recursiveLevel == null) {
			recursiveLevel = new AtomicInteger(0);
		}
		try {
			// Depth is capped at RECURSIVE_MAX_LEVEL; at the cap this path reports false.
			if (recursiveLevel.intValue() < RECURSIVE_MAX_LEVEL) {
				recursiveLevel.incrementAndGet();
				// A null snapshot is loaded fresh, so callers may pass null when they do not hold
				// one.
				if (allInheritData == null) {
					allInheritData = UserGroupService.getAllInheritInfo();
				}
				Map<Long, Set<Long>> inheritMap = (Map<Long, Set<Long>>) allInheritData[0];
				Map<Long, Set<Long>> beInheritedMap = (Map<Long, Set<Long>>) allInheritData[1];
				// With isInherit true the walk follows parent to children from curId; with false
				// it follows child to parents; either way true means otherId was reached.
				if (isInherit) {
					if (beInheritedMap == null || beInheritedMap.isEmpty()) {
						return false;
					}
					
					Set<Long> beInheritedChildSet = beInheritedMap.get(curId);
					if (beInheritedChildSet == null || beInheritedChildSet.isEmpty()) {
						return false;
					}
					
					// otherId is a direct child of curId.
					if (beInheritedChildSet.contains(otherId)) {
						return true;
					}
					
					// For each child it takes that child's children, checks each of them and
					// recurses from each of them. Example: links 1 to 2, 2 to 3, 3 to 4 with curId 1 and otherId 4:
					// children of 1 are {2}, no hit; children of 2 are {3}; the call from 3 finds
					// 4 among its children and returns true.
					for (Long childId : beInheritedChildSet) {
						if (childId == null) {
							continue;
						}
						Set<Long> subChildIds = beInheritedMap.get(childId);
						if (subChildIds == null || subChildIds.isEmpty()) {
							continue;
						}
						
						for (Long subChildId : subChildIds) {
							if (subChildId == null) {
								continue;
							}
							if (subChildId.equals(otherId)) {
								return true;
							}
							
							if (UserGroupService.existCircularInheritance(allInheritData, subChildId, otherId, isInherit, recursiveLevel)) {
								return true;
							}
						}
					}
					
				} else {
					// Mirror of the branch above using child to parents, so it reports whether
					// otherId is an ancestor of curId.
					if (inheritMap == null || inheritMap.isEmpty()) {
						return false;
					}

					Set<Long> inheritParentSet = inheritMap.get(curId);
					if (inheritParentSet == null || inheritParentSet.isEmpty()) {
						return false;
					}

					// otherId is a direct parent of curId.
					if (inheritParentSet.contains(otherId)) {
						return true;
					}

					for (Long parentId : inheritParentSet) {
						if (parentId == null) {
							continue;
						}
						Set<Long> grandParentIds = inheritMap.get(parentId);
						if (grandParentIds == null || grandParentIds.isEmpty()) {
							continue;
						}

						for (Long grandParentId : grandParentIds) {
							if (grandParentId == null) {
								continue;
							}
							if (grandParentId.equals(otherId)) {
								return true;
							}

							if (UserGroupService.existCircularInheritance(allInheritData, grandParentId, otherId, isInherit, recursiveLevel)) {
								return true;
							}
						}
					}
				}
			} else {
				return false;
			}
		} finally {
			// Runs on every exit, including early returns, so a finished branch gives its depth
			// back for sibling branches.
			recursiveLevel.decrementAndGet();
		}
		
		
		return false;
	}

	// 子节点被分配至目标父节点下，原始父节点置空
	public static boolean userGroupsResetParentGroup(List<Long> userGroupIds, Long parentGroupId) {

		// Invalid input returns false before anything is changed.
		if (userGroupIds == null || userGroupIds.isEmpty() || parentGroupId == null || parentGroupId == 0L) {
			return false;
		}

		// Removes every existing parent link of each listed group, so afterwards each has
		// parentGroupId as its only parent.
		SqlBuilder delSqlBuilder = new SqlBuilder();
		delSqlBuilder.append("delete from t_perm_usrgrp_inh ")
		.append(" where ")
		.appendIn("fchildrenid", new ArrayList(userGroupIds));
		DB.execute(DBRoute.permission, delSqlBuilder);

		String insertSql = new StringBuilder()
				.append("insert into t_perm_usrgrp_inh(fid, fparentid, fchildrenid, fcreaterfield, fcreatedatefield)")
				.append("values(?,?,?,?,?) ").toString();
		// One new id per child; the id at position i pairs with the group at position i.
		long[] newLongIdArr = DB.genLongIds("t_perm_usrgrp_inh", userGroupIds.size());

		if (newLongIdArr == null || newLongIdArr.length == 0) {
			return false;
		}

		// The current user is the creator of every new row, and all rows are inserted in one batch
		// through raw SQL on the permission route rather than through the entity save and cycle
		// check used by userGroupInherit.
		long creatorId = RequestContext.get().getCurrUserId();
		List<Object[]> paramList = new ArrayList<>(8);
		for (int i = 0; i < userGroupIds.size(); i++) {
			paramList.add(
					new Object[] { newLongIdArr[i], parentGroupId, userGroupIds.get(i), creatorId, new Date() });
		}

		DB.executeBatch(DBRoute.permission, insertSql, paramList);

		return true;
	}

	/**
	 * 用户组作为被继承者被其他用户组继承
	 * 
	 * @param parentUserGroupId
	 * @param childUserGroupIds
	 * @param mode
	 * @param processInfo
	 * @return
	 */
	public static boolean userGroupBeInherited(Long parentUserGroupId, List<Long> childUserGroupIds,
			AssignModEnum mode, StringBuilder processInfo) {
		
		// A null processInfo is replaced locally, so the caller then only sees the boolean result.
		if (processInfo == null) {
			processInfo = new StringBuilder();
		}
		
		// Same checks as userGroupInherit with the roles swapped: here the fixed group is the
		// parent and the list holds children.
		if (parentUserGroupId == null || parentUserGroupId == 0L) {
			processInfo.append("parentUserGroupId can't be null or 0L");
			return false;
		}
		if (mode == null) {
			processInfo.append("mode can't be null");
			return false;
		}

		boolean childUserGroupIdsIsEmpty = (childUserGroupIds == null || childUserGroupIds.isEmpty());
		if (AssignModEnum.ASSIGNMODE_CANCEL != mode && childUserGroupIdsIsEmpty) {
			processInfo.append("childUserGroupIds can't be null or empty when it isn't cancel mode");
			return false;
		}

		Long userId = Long.valueOf(RequestContext.get().getUserId());
		TXHandle h = TX.required();
		try {
			// The parent group must exist.
			boolean existParentGrpFlag = QueryServiceHelper.exists(USERGROUP_MAIN_ENTITY_TYPE, parentUserGroupId);
			if (!existParentGrpFlag) {
				processInfo.append("parentUserGroupId doesn't exist");
				return false;
			}
			
			// Cancel with no children removes every link where this group is the parent.
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode && childUserGroupIdsIsEmpty) {
				DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[] {
						new QFilter(USERGROUP_INH_PROP_PARENT, QCP.equals, parentUserGroupId) });
				return true;
			}
			
			assert childUserGroupIds != null;
			// Keeps only children that exist; missing ids are dropped without a message.
			QFilter userGrpIdFilter = new QFilter("id", QCP.in, childUserGroupIds);
			DynamicObjectCollection childGroupColl = 
			        QueryServiceHelper.query(USERGROUP_MAIN_ENTITY_TYPE, "id", userGrpIdFilter.toArray());
			if (childGroupColl == null || childGroupColl.isEmpty()) {
				processInfo.append("all childUserGroupIds don't exist");
				return false;
			}
			Set<Object> childUserGroupIdsExistInDB = new HashSet<>(8);
			for (DynamicObject dObj : childGroupColl) {
				if (dObj == null) {
					continue;
				}
				childUserGroupIdsExistInDB.add(dObj.get("id"));
			}
			
			// Cancel with children removes just those links.
			if (AssignModEnum.ASSIGNMODE_CANCEL == mode) {
				DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE,
						new QFilter[] { new QFilter(USERGROUP_INH_PROP_PARENT, QCP.equals, parentUserGroupId),
								new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.in, childUserGroupIdsExistInDB)
						});
				return true;
			}
			
			// Snapshot taken once before any delete and used for every cycle check below.
			Object[] allInheritInfo = UserGroupService.getAllInheritInfo();
			
			if (AssignModEnum.ASSIGNMODE_REPLACE == mode) {
				// Replace removes all children of this parent before adding the new ones.
				DeleteServiceHelper.delete(UserGroupService.USERGROUP_INH_MAIN_ENTITY_TYPE,
						new QFilter[] { new QFilter(UserGroupService.USERGROUP_INH_PROP_PARENT, QCP.equals, parentUserGroupId) });
				// 防成环校验，存在环，不保存，processInfo记录信息
				List<DynamicObject> forAddObjs = new ArrayList<>(8);
				int notProperIdCount = 0;
				for (Object childId : childUserGroupIdsExistInDB) {
					// With isInherit false this asks whether the child is already above the
					// parent; e.g. with 1 as parent of 2, making 1 a child of 2 is rejected.
					if (UserGroupService.existCircularInheritance(allInheritInfo, parentUserGroupId, (Long) childId, false)) {
						notProperIdCount++;
						continue;
					}
					DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
					newObj.set(USERGROUP_INH_PROP_CHILDREN, childId);
					newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
					newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
					newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());

					forAddObjs.add(newObj);
				}

				// All candidates rejected returns false; some rejected still saves the rest.
				if (notProperIdCount == childUserGroupIdsExistInDB.size()) {
					processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
					h.markRollback();
					return false;
				} else if (notProperIdCount > 0) {
					processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
				}

				if (forAddObjs != null && !forAddObjs.isEmpty()) {
					SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
				}
				
				return true;
			}
			
			// Increment: reads which requested children are already linked to this parent.
			DynamicObjectCollection existInheritRelObjs = QueryServiceHelper.query(USERGROUP_INH_MAIN_ENTITY_TYPE,
					USERGROUP_INH_PROP_CHILDREN, new QFilter[] {
							new QFilter(USERGROUP_INH_PROP_PARENT, QCP.equals, parentUserGroupId),
							new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.in, childUserGroupIdsExistInDB) });
			// Every requested child is already linked, so false is returned.
			if (existInheritRelObjs != null && existInheritRelObjs.size() == childUserGroupIdsExistInDB.size()) {
				processInfo.append("all childUserGroupIdsExistInDB have inherited");
				return false;
			}
			
			if (existInheritRelObjs != null) {
				for (DynamicObject existUserGroupObj : existInheritRelObjs) {
					// Removes already linked children by the children value of each row.
					childUserGroupIdsExistInDB.remove(existUserGroupObj.get(USERGROUP_INH_PROP_CHILDREN));
				}
			}

			if (childUserGroupIdsExistInDB.isEmpty()) {
				processInfo.append("all childUserGroupIdsExistInDB have inherited");
				return false;
			}

			// 防成环校验，存在环，不保存，processInfo记录信息
			List<DynamicObject> forAddObjs = new ArrayList<>(8);
			int notProperIdCount = 0;
			for (Object childId : childUserGroupIdsExistInDB) {
				if (UserGroupService.existCircularInheritance(allInheritInfo, parentUserGroupId, (Long) childId, false)) {
					notProperIdCount++;
					continue;
				}
				DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(USERGROUP_INH_MAIN_ENTITY_TYPE);
				newObj.set(USERGROUP_INH_PROP_PARENT, parentUserGroupId);
				newObj.set(USERGROUP_INH_PROP_CHILDREN, childId);
				newObj.set(USERGROUP_INH_PROP_CREATERFIELD, userId);
				newObj.set(USERGROUP_INH_PROP_CREATEDATEFIELD, new Date());

				forAddObjs.add(newObj);
			}
			// Same all-or-some handling as replace mode.
			if (notProperIdCount == childUserGroupIdsExistInDB.size()) {
				processInfo.append("all childUserGroupIdsExistInDB may cause circular Inheritance");
				return false;
			} else if (notProperIdCount > 0) {
				processInfo.append("some childUserGroupIdsExistInDB may cause circular Inheritance");
			}

			SaveServiceHelper.save(forAddObjs.toArray(new DynamicObject[forAddObjs.size()]));
			return true;
			
		} catch (Exception e) {
			// Any exception rolls back and returns false with the cause only in the log.
			logger.warn("userGroupInherit() exception", e);
			h.markRollback();
			return false;
		} finally {
			if (h != null) {
				h.close();
			}
		}
	}
	
	/**
	 * 装载用户组树
	 * 
	 * @param userGroupTree
	 * @param rootId
	 */
	public static void initTree(TreeView userGroupTree, String rootId) {
		// A null category makes the three-argument overload use the uncategorised category.
		initTree(userGroupTree, rootId, null);
	}

	/**
	 * 装载用户组树
	 * 
	 * @param userGroupTree
	 * @param rootId
	 * @param usrGrpStdId
	 */
	public static void initTree(TreeView userGroupTree, String rootId, Long usrGrpStdId) {
		// Delegates with focusRootNode set to false.
		initTree(userGroupTree, rootId, usrGrpStdId, false);
	}

	/**
	 * 获取所有用户组分类的下拉选项
	 * 
	 * @return
	 */
	public static List<ComboItem> getAllUsrGrpStd() {
		// One option per category, ordered by id, with the name as label and the id as string
		// value; every category is included.
		List<ComboItem> comboItems = new LinkedList<>();
		DynamicObjectCollection usrGrpStdCol = QueryServiceHelper.query(PERM_USERGROUPSTANDARD, "id,name",
				new QFilter[] {}, "id");
		for (DynamicObject usrGrpStd : usrGrpStdCol) {
			comboItems.add(new ComboItem(new LocaleString(usrGrpStd.getString("name")), usrGrpStd.getLong("id") + ""));
		}

		return comboItems;
	}

	/**
	 * 装载用户组树，并聚焦到根节点
	 * 
	 * @param userGroupTree
	 * @param rootId
	 * @param usrGrpStdId
	 * @param focusRootNode
	 */
	public static void initTree(TreeView userGroupTree, String rootId, Long usrGrpStdId, boolean focusRootNode) {
		// Rebuilds the tree from scratch: a root labelled All, then each group of the category
		// that is never a child, with its descendants below.
		userGroupTree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId(rootId);
		root.setText(ResManager.loadKDString("全部", "UserGroupService_8", systemType, new Object[] {}));
		userGroupTree.addNode(root);
		// parentId -> [childId, childName]
		Map<String, List<String[]>> userGroupInhRelation = new HashMap<>(8);

		QFilter qFilter;
		// A null category shows the uncategorised groups, keyed by
		// PermHelperConst.NOTCLASSIFY_STDID.
		if (usrGrpStdId == null) {
			qFilter = new QFilter(USERGROUP_USRGRPSTD, QCP.equals, PermHelperConst.NOTCLASSIFY_STDID);
		} else {
			qFilter = new QFilter(USERGROUP_USRGRPSTD, QCP.equals, usrGrpStdId);
		}

		QFilter[] filters = new QFilter[] { qFilter };
		// Only this category's groups are read; the inheritance links below are read for every
		// category.
		DynamicObjectCollection allGroupArr = QueryServiceHelper.query(USERGROUP_MAIN_ENTITY_TYPE, "id,name", filters);
		// 保存下级id
		Set<Long> childGroupIds = new HashSet<>(8);
		// 保存上下级关系
		DynamicObjectCollection dynamicObjectsColl = QueryServiceHelper.query(USERGROUP_INH_MAIN_ENTITY_TYPE,
				String.join(",", new String[] { USERGROUP_INH_PROP_PARENT, USERGROUP_INH_PROP_CHILDREN + ".name",
						USERGROUP_INH_PROP_CHILDREN }),
				null);
		// Builds parent id to [child id, child name] from all links; a zero child id is not
		// recorded as a child.
		for (DynamicObject object : dynamicObjectsColl) {
			Long tempParentId = object.getLong(USERGROUP_INH_PROP_PARENT);
			String childGroupName = object.getString(USERGROUP_INH_PROP_CHILDREN + ".name");
			Long childGroupId = object.getLong(USERGROUP_INH_PROP_CHILDREN);
			if (childGroupId != 0) {
				childGroupIds.add(childGroupId);
			}
			// A null parent id files the child under rootId.
			String parentId = tempParentId == null ? rootId : tempParentId.toString();
			userGroupInhRelation.computeIfAbsent(parentId, k -> new ArrayList<>(8))
					.add(new String[] { childGroupId.toString(), childGroupName });
		}

		int index = 0;
		// Groups that are a child anywhere are left out of the first level, since they appear
		// under their parents.
		for (DynamicObject group : allGroupArr) {
			Long id = group.getLong("id");
			if (childGroupIds.contains(id)) {
				continue;
			}
			TreeNode firstLevelNode = new TreeNode();
			// Node ids are group id, a dash and a running counter, so a group under two parents
			// still gets distinct node ids; e.g. first top group 10 becomes 10-1 and its child 11
			// becomes 11-2.
			firstLevelNode.setId(id + "-" + ++index);
			firstLevelNode.setText(group.getString("name"));
			firstLevelNode.setParentid(rootId);
			// The returned counter is the last one used, so numbering continues across the next
			// top-level group.
			index = addChildTreeNode2(firstLevelNode, userGroupInhRelation, index);
			userGroupTree.addNode(firstLevelNode);
		}
		// Expands the root and focuses it, which also caches the root's text, id and parent in the
		// page cache.
		userGroupTree.expand(rootId);
		focusNodeSelf(userGroupTree, root);
	}

	/**
	 * <pre>
	 * 用户组树上的树节点聚焦操作
	 * </pre>
	 * 
	 * @param tree
	 * @param node
	 */
	private static void focusNodeSelf(TreeView tree, TreeNode node) {
		// 聚焦时获取当前节点信息缓存到视图
		IPageCache pgCache = tree.getView().getService(IPageCache.class);

		// Focuses the node, then reads the focused node back from the tree state and caches its
		// text, id and parentid under userGroupName, focusNodeId and focusNodeParentId for later
		// handlers.
		tree.focusNode(node);
		Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
		String curUserGroupName = String.valueOf(focusNode.get("text"));
		pgCache.put("userGroupName", curUserGroupName);
		String focusNodeId = String.valueOf(focusNode.get("id"));
		pgCache.put("focusNodeId", focusNodeId);
		String parentId = String.valueOf(focusNode.get("parentid"));
		pgCache.put("focusNodeParentId", parentId);
	}

	/**
	 * Older form of addChildTreeNode2 whose child entries are DynamicObjects carrying id and name.
	 */
	@Deprecated
	public static int addChildTreeNode(TreeNode node, Map<String, List<DynamicObject>> userGroupInhRelation,
			int index) {
		// 保存下一级子节点
		String nodeId = node.getId().split("-")[0];
		List<DynamicObject> childrenNodeList = userGroupInhRelation.get(nodeId);
		if (childrenNodeList == null || childrenNodeList.isEmpty()) {
			return index;
		}
		for (DynamicObject child : childrenNodeList) {
			TreeNode childNode = new TreeNode();
			childNode.setId(child.getString("id") + "-" + ++index);
			childNode.setText(child.getString("name"));
			childNode.setParentid(node.getId());
			node.addChild(childNode);
			index = addChildTreeNode(childNode, userGroupInhRelation, index);
		}
		return index;
	}

	/**
	 * <pre>
	 * 循环设置子节点。
	 * 保存下一级子节点,递归调用，设置下级节点，直至所有子节点创建完成
	 * </pre>
	 * 
	 * @param node
	 * @param userGroupInhRelation
	 * @param index
	 * @return
	 */
	public static int addChildTreeNode2(TreeNode node, Map<String, List<String[]>> userGroupInhRelation, int index) {
		return addChildTreeNode2(node, userGroupInhRelation, index, new HashSet<>(8));
	}

	private static int addChildTreeNode2(TreeNode node, Map<String, List<String[]>> userGroupInhRelation, int index,
			Set<String> pathIds) {
		// 保存下一级子节点
		String nodeId = node.getId().split("-")[0];
		// Looks children up by the group id before the first dash, e.g. node 11-2 is looked up as
		// 11.
		List<String[]> childrenNodeList = userGroupInhRelation.get(nodeId);
		// A group that already lies above this node closes a cycle and is not expanded again.
		if (childrenNodeList == null || childrenNodeList.isEmpty() || !pathIds.add(nodeId)) {
			return index;
		}
		for (String[] child : childrenNodeList) {
			// Entries without both id and name are skipped.
			if (child == null || child.length < 2) {
				continue;
			}
			TreeNode childNode = new TreeNode();
			childNode.setId(child[0] + "-" + ++index);
			childNode.setText(child[1]);
			childNode.setParentid(node.getId());
			node.addChild(childNode);
			// Depth-first; each call returns the highest counter it used, so sibling subtrees keep
			// unique node ids.
			index = addChildTreeNode2(childNode, userGroupInhRelation, index, pathIds);
		}
		pathIds.remove(nodeId);
		return index;
	}

	/**
	 * Orients each link as [from, to] and collects everything reachable from grpId: mode 0 stores
	 * [child, parent] and yields all ancestors, any other mode yields all descendants. grpId
	 * itself is not in the result.
	 */
	public static Set<Long> getAllParentOrChildrenGroup(DynamicObject[] objects, Long grpId, int mode) {
		ArrayList<Long[]> list = new ArrayList<>(8);
		for (DynamicObject object : objects) {
			if (mode == 0) {
				list.add(new Long[] { object.getLong(USERGROUP_INH_PROP_CHILDREN_ID), object.getLong(USERGROUP_INH_PROP_PARENT_ID) });
			} else {
				list.add(new Long[] { object.getLong(USERGROUP_INH_PROP_PARENT_ID), object.getLong(USERGROUP_INH_PROP_CHILDREN_ID) });
			}
		}
		return recursiveFindUserGroup(list, grpId, new HashSet<>(8));
	}

	/**
	 * Takes prebuilt pairs; mode 0 keeps each pair's order and other modes swap it, so pairs given
	 * as [child, parent] yield descendants with mode 1, as getAllUsersIdByUsrGrpId uses.
	 */
	public static Set<Long> getAllParentOrChildrenGroup2(List<Long[]> objectIds, Long grpId, int mode) {
		ArrayList<Long[]> list = new ArrayList<>(8);
		for (Long[] object : objectIds) {
			if (mode == 0) {
				list.add(new Long[] { object[0], object[1] });
			} else {
				list.add(new Long[] { object[1], object[0] });
			}
		}
		return recursiveFindUserGroup(list, grpId, new HashSet<>(8));
	}

	/**
	 * For every link starting at grpId it adds the target and recurses from it; e.g. links 1 to 2
	 * and 2 to 3 starting at 1 give {2, 3}. A node reached along several paths is walked only
	 * the first time, and the set stores it once.
	 */
	private static Set<Long> recursiveFindUserGroup(ArrayList<Long[]> list, Long grpId, HashSet<Long> set) {
		if (list.isEmpty()) {
			return set;
		}
		for (Long[] relation : list) {
			if (relation[0].equals(grpId)) {
				if (set.add(relation[1])) {
					recursiveFindUserGroup(list, relation[1], set);
				}
			}
		}
		return set;
	}

	/**
	 * 获取用户组所有相关的用户，包括用户组自身及其所有子用户组下的用户
	 * 
	 * @param usrGrpId 用户组Id
	 * @return Set集合，包含所有相关的用户Id
	 */
	public static Set<Long> getAllUsersIdByUsrGrpId(Long usrGrpId) {
		// 查询出所有的用户组ID关系
		DynamicObjectCollection inhColl = QueryServiceHelper.query(USERGROUP_INH_MAIN_ENTITY_TYPE,
				USERGROUP_INH_PROP_PARENT + "," + USERGROUP_INH_PROP_CHILDREN, null);

		// Pairs are stored as [child, parent], so mode 1 below swaps them and walks downward.
		List<Long[]> inhList = new ArrayList<>();
		for (DynamicObject dObj : inhColl) {
			Long parentId = dObj.getLong(USERGROUP_INH_PROP_PARENT);
			Long childId = dObj.getLong(USERGROUP_INH_PROP_CHILDREN);
			inhList.add(new Long[] { childId, parentId });
		}

		Set<Long> allChildrenGroup = UserGroupService.getAllParentOrChildrenGroup2(inhList, usrGrpId, 1);// 获得所有相关子用户组Id
		// Adds the group itself so its direct members are included too.
		allChildrenGroup.add(usrGrpId);// 加上用户组本身

		// One membership query covers the group and all its descendants; user status is not
		// filtered.
		QFilter[] qfArr = new QFilter[] { new QFilter(USERGROUPREL_PROP_USERGROUP, QCP.in, allChildrenGroup) };
		DynamicObjectCollection arrDObj = QueryServiceHelper.query(USERGROUPREL_MAIN_ENTITY_TYPE,
				"id, " + USERGROUPREL_PROP_USER, qfArr);
		if (arrDObj.isEmpty()) {
			return new HashSet<>(1);
		} else {
			Set<Long> userIds = new HashSet<>(8);
			for (DynamicObject obj : arrDObj) {
				Long userId = obj.getLong(USERGROUPREL_PROP_USER);
				// Rows without a user id are skipped.
				if (userId == null || userId.equals(0L)) {
					continue;
				}
				userIds.add(userId);
			}
			return userIds;
		}
	}

	/**
	 * 获取用户组的直接关联的用户
	 * 
	 * @param usrGrpId 用户组Id
	 * @return Set集合，包含所有直接关联的用户Id
	 */
	public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId) {
		// The default status set {"1"} limits the result to users whose fenable is "1".
		return getUsersIdByUsrGrpId(usrGrpId, Sets.newHashSet("1"));
	}

	/**
	 * 获取用户组的直接关联的某个状态的用户
	 *
	 * @param usrGrpId   用户组Id
	 * @param enableVSet 用户状态
	 * @return Set集合，包含所有直接关联的用户Id
	 */
	public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId, Set<String> enableVSet) {

		// Returns direct members only, joined with t_sec_user so ids without a user row drop out.
		Set<Long> result = new HashSet<>(8);
		StringBuilder sql = new StringBuilder("select b.fid from t_sec_usergroupstaff a ");
		sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
		sql.append(" where a.fusergroupid = ? ");

		List<Object> paramList = new ArrayList<>(8);
		paramList.add(usrGrpId);
		// One placeholder per status, e.g. {"0", "1"} gives in (?,?); a null or empty set drops
		// the status filter.
		if (null != enableVSet && !enableVSet.isEmpty()) {
			String placeholders = String.join(",", Collections.nCopies(enableVSet.size(), "?"));
			sql.append(" and b.fenable in (").append(placeholders).append(")");
			paramList.addAll(enableVSet);
		}

		Object[] params = paramList.toArray();

		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(),
				params)) {
			for (Row row : dataSet) {
				result.add(row.getLong("fid"));
			}
		}

		return result;
	}

	public static Set<Long> getUsersIdByUsrGrpIds(List<Long> usrGrpIds) {
		// Returns the direct members of all listed groups without a status filter; a user in
		// several groups appears once.
		Set<Long> result = new HashSet<>(8);

		if (usrGrpIds == null || usrGrpIds.isEmpty()) {
			return result;
		}

		StringBuilder sql = new StringBuilder("select b.fid from t_sec_usergroupstaff a ");
		sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
		sql.append(" where a.fusergroupid in (");
		// Ids [5, 7] produce in (5,7, and deleteCharAt trims the trailing comma to give in (5,7).
		for (Long usrGrpId : usrGrpIds) {
			sql.append(usrGrpId).append(",");
		}
		sql.deleteCharAt(sql.length() - 1).append(")");

		try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString())) {
			for (Row row : dataSet) {
				result.add(row.getLong("fid"));
			}
		}

		return result;
	}

	public static Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
		// Maps each group to its members whose fenable is "1"; groups with no such member are
		// absent from the map.
		Map<Long, Set<Long>> map = new HashMap<>(8);
		if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
			return map;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select a.fusergroupid, b.fid ");
		sql.append(" from t_sec_usergroupstaff a  ");
		sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
		sql.append(" where b.fenable = ? ");

		List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String collectStr = String.join(",", collect);
		// Group ids are Long values joined inline into the IN list.
		sql.append(" and a.fusergroupid in (").append(collectStr).append(")");

		Object[] params = new Object[] { "1" };

		try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(),
				params)) {
			for (Row row : dataSet) {
				map.computeIfAbsent(row.getLong("fusergroupid"), k -> new HashSet<>(8)).add(row.getLong("fid"));
			}
		}

		return map;
	}
	
	public static Map<Long, Set<Long>> getGrpIdUIdSetMapNoneEnable(Set<Long> usrGrpIdSet) {
        // Same mapping as getGrpIdUIdSetMap but without any status filter.
        Map<Long, Set<Long>> map = new HashMap<>(8);
        if (null == usrGrpIdSet || usrGrpIdSet.isEmpty()) {
            return map;
        }

        StringBuilder sql = new StringBuilder();
        sql.append("select a.fusergroupid, b.fid ");
        sql.append(" from t_sec_usergroupstaff a  ");
        sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");

        List<String> collect = usrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
        String collectStr = String.join(",", collect);
        // With no WHERE before it, this AND attaches to the inner join's ON condition, which for
        // an inner join narrows rows the same way a WHERE would.
        sql.append(" and a.fusergroupid in (").append(collectStr).append(")");

        try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(), null)) {
            for (Row row : dataSet) {
                map.computeIfAbsent(row.getLong("fusergroupid"), k -> new HashSet<>(8)).add(row.getLong("fid"));
            }
        }

        return map;
    }

	public static Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
		// Inverse of getGrpIdUIdSetMap: maps each user to the groups it belongs to, counting only
		// users whose fenable is "1".
		Map<Long, Set<Long>> map = new HashMap<>(8);
		if (null == userIdSet || userIdSet.isEmpty()) {
			return map;
		}

		StringBuilder sql = new StringBuilder();
		sql.append("select a.fusergroupid, b.fid ");
		sql.append(" from t_sec_usergroupstaff a  ");
		sql.append(" inner join t_sec_user b on a.fuserid = b.fid ");
		sql.append(" where b.fenable = ? ");

		List<String> collect = userIdSet.stream().map(String::valueOf).collect(Collectors.toList());
		String collectStr = String.join(",", collect);
		sql.append(" and a.fuserid in (").append(collectStr).append(")");

		Object[] params = new Object[] { "1" };

		try (DataSet dataSet = DB.queryDataSet(UserGroupService.class.getName(), DBRoute.basedata, sql.toString(),
				params)) {
			for (Row row : dataSet) {
				map.computeIfAbsent(row.getLong("fid"), k -> new HashSet<>(8)).add(row.getLong("fusergroupid"));
			}
		}

		return map;
	}

	/**
	 * 获取传入的父、子用户组及其相关用户组。
	 * mode为0时追加子用户组的所有下级用户组，否则追加父用户组的所有上级用户组。
     * 
     * @param parentList 父用户组Id列表
     * @param childrenList 子用户组Id列表
     * @param mode 查询模式
     * @return
     */
    public static Set<Long> getAllRelativeGroup(List<Long> parentList, List<Long> childrenList, int mode) {
        // Starts from both input lists, so neither may be null.
        HashSet<Long> result = new HashSet<>(parentList);
        result.addAll(childrenList);
        DynamicObjectCollection dObjColl = 
                QueryServiceHelper.query(UserGroupService.USERGROUP_INH_MAIN_ENTITY_TYPE, 
                        UserGroupService.USERGROUP_INH_PROP_PARENT + "," + UserGroupService.USERGROUP_INH_PROP_CHILDREN, null);
        List<Long[]> objects = new ArrayList<>(8);
        if (null != dObjColl && !dObjColl.isEmpty()) {
            for (DynamicObject dObj : dObjColl) {
                // Pairs are stored as [child, parent] for getAllParentOrChildrenGroup2.
                objects.add(new Long[] { dObj.getLong(UserGroupService.USERGROUP_INH_PROP_CHILDREN), dObj.getLong(UserGroupService.USERGROUP_INH_PROP_PARENT)});
            }
        }
        
        // Mode 0 adds all descendants of each child; any other mode adds all ancestors of each
        // parent; e.g. links 1 to 2 to 3 with children [2] and mode 0 gives {2, 3} plus the
        // parents passed in.
        if (mode == 0) {
            for (Long child : childrenList) {
                result.addAll(UserGroupService.getAllParentOrChildrenGroup2(objects, child, 1));
            }
        } else {
            for (Long parent : parentList) {
                result.addAll(UserGroupService.getAllParentOrChildrenGroup2(objects, parent, 0));
            }
        }
        
        return result;
    }
	
	/**
	 * 根据用户组分类id查询所有用户组下的用户
	 * 
	 * @param usrGrpStdId
	 * @return
	 */
	public static Set<Long> getAllUsersIdByUsrGrpStdId(Long usrGrpStdId) {
		Set<Long> userIds = new HashSet<>(8);
		// Only groups of the normal user-group type are considered.
		QFilter qFilter = new QFilter("usergrouptypeid", QCP.equals,
				PermHelperConst.NORMAL_USERGROUPTYPE_ID);
		QFilter[] filters = new QFilter[] { qFilter };
		// A null category is matched as category 0.
		if (usrGrpStdId == null) {
			qFilter.and(UserGroupService.USERGROUP_USRGRPSTD, QCP.equals, 0L);
		} else {
			qFilter.and(UserGroupService.USERGROUP_USRGRPSTD, QCP.equals, usrGrpStdId);
		}
		DynamicObjectCollection usrGrps = QueryServiceHelper.query(USERGROUP_MAIN_ENTITY_TYPE, "id", filters);
		List<Long> usrGrpIdList = new ArrayList<>(8);
		if (usrGrps != null && !usrGrps.isEmpty()) {
			for (DynamicObject usrGrp : usrGrps) {
				usrGrpIdList.add(usrGrp.getLong("id"));
			}
		}
		// Reads the members of those groups; duplicates collapse in the set.
		DynamicObjectCollection users = QueryServiceHelper.query(UserGroupService.BOS_USERGROUPSTAFF, "user",
				new QFilter[] { new QFilter(UserGroupService.USERGROUP_PROP_USERGROUP, QCP.in, usrGrpIdList) });
		if (users != null && !users.isEmpty()) {
			for (DynamicObject user : users) {
				userIds.add(user.getLong("user"));
			}
		}

		return userIds;
	}

	/**
	 * 根据同步规则同步用户
	 * 
	 * @param param
	 * @return
	 */
	public static PermResult syncUserByUgstd(UgstdSyncUserParam param) {
		// Resolves the categories to their groups that have a sync rule and runs
		// syncUserByUserGroup on them; every error becomes a fail result.
		String tips = "";
		String methodName = "UserGroupService.syncUserByUgstd";
		try {
			Set<Long> ugstdIdSet = param.getUgstdIdSet();
			// Throws when the set is empty or the categories cannot be loaded.
			checkUgstd(ugstdIdSet);

			// Selects groups in the given categories whose seted_usrsycrule flag is "1".
			GetUsrGrpReq usrGrpReq = PermBuilder.of(GetUsrGrpReq::new)
					.with(GetUsrGrpReq::setStdIdSet, ugstdIdSet)
					.with(GetUsrGrpReq::setSetedRuleFlagSet, ListUtil.newHashSet("1"))
					.build();
			Set<Long> grpIdSet = UserGroupService.getGrpIdSet(usrGrpReq);

			// No matching group is reported as a failure with a message.
			if (CollectionUtils.isEmpty(grpIdSet)) {
				tips = ResManager.loadKDString("未查询到“用户组分类”关联的“用户组”或“用户组”未设置“用户同步规则”。",
						"UserGroupService_9", systemType, new Object[] {});
				throw new KDBizException(tips);
			}
			// Boxes the ids as Objects because UgSyncUserParam takes a Set<Object>.
			Set<Object> usrGrpIdSet = grpIdSet.stream().map(x -> (Object) x).collect(Collectors.toSet());
			syncUserByUserGroup(
					new UgSyncUserParam(usrGrpIdSet, param.getGrpUsrFromTypeEnum(),
							param.getPermLogReq()));
		} catch (Exception e) {
			logger.warn("{}, exception", methodName, e);
			return PermResult.fail(e.getMessage());
		}
		// The success message is empty, since tips is only set on failure paths.
		return PermResult.ok(tips);
	}

	/**
	 * 获取用户组Id集合
	 * 
	 * @param usrGrpReq
	 *            查询用户组请求
	 * @return Set集合
	 */
	public static Set<Long> getGrpIdSet(GetUsrGrpReq usrGrpReq) {
		// Each non-empty field of the request adds one filter; an empty request therefore returns
		// every group id.
		List<QFilter> filter = getFilter(usrGrpReq);
		DynamicObjectCollection doc = QueryServiceHelper.query(USERGROUP_MAIN_ENTITY_TYPE, "id", filter
				.toArray(filter.toArray(new QFilter[filter.size()])), "");
		if (null != doc && !doc.isEmpty()) {
			return doc.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
		}
		return new HashSet<>(0);
	}

	/**
	 * 根据同步规则同步用户
	 * 
	 * @param param 用户组同步用户参数
	 * @return PermResult
	 * @throws Exception
	 */
	public static PermResult syncUserByUserGroup(UgSyncUserParam param) throws Exception {
		// Checks the parameters, narrows the groups to existing ones with a sync rule, then
		// processes them in batches; any exception is rethrown as KDBizException with its message.
		String methodName = "UserGroupService.syncUserByUserGroup";
		String tips = "";
		try {
			Set<Object> userGroupIdSet = param.getUserGroupIdSet();
			// Both checks throw, so the catch below logs them and rethrows.
			if (CollectionUtils.isEmpty(userGroupIdSet)) {
				tips = ResManager.loadKDString("参数%s为空。", "UserGroupService_0", systemType,
						new Object[] { "userGroupIdSet" });
				throw new KDBizException(tips);
			}

			GrpUsrFromTypeEnum grpUsrFromTypeEnum = param.getGrpUsrFromTypeEnum();
			boolean check = GrpUsrFromTypeEnum.check(grpUsrFromTypeEnum);
			if (!check) {
				tips = ResManager.loadKDString("用户组中用户来源类型不合法。", "UserGroupService_1", systemType,
						new Object[] {});
				throw new KDBizException(tips);
			}
			
			// Re-queries the groups so ids that do not exist or have no sync rule flag are
			// dropped.
			GetUsrGrpReq usrGrpReq = PermBuilder.of(GetUsrGrpReq::new)
					.with(GetUsrGrpReq::setGrpIdSet, userGroupIdSet)
					.with(GetUsrGrpReq::setSetedRuleFlagSet, ListUtil.newHashSet("1"))
					.build();

			Set<Long> grpIdSet = UserGroupService.getGrpIdSet(usrGrpReq);
			if (CollectionUtils.isEmpty(grpIdSet)) {
				tips = ResManager.loadKDString("所有相关用户组不存在或均未设置用户同步规则。", "UserGroupService_10",
						systemType, new Object[] {});
				throw new KDBizException(tips);
			}
			

			// Splits the group ids into lists sized by SqlUtil.getBatchCount with 200, processed
			// one after another; failures of a single group inside a batch are logged, not thrown.
			int m = SqlUtil.getBatchCount(200, grpIdSet.size());
			List<List<Long>> averaged = ListUtil.averageAssign(new ArrayList<>(grpIdSet), m);

			for (List<Long> batchGrpIdList : averaged) {
				syncOneBatchGrpIds(batchGrpIdList, methodName, grpUsrFromTypeEnum, param);
			}
		} catch (Exception e) {
			logger.warn("{}, exception", methodName, e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok(tips);
	}

	private static void syncOneBatchGrpIds(List<Long> batchGrpIdList, String methodName, GrpUsrFromTypeEnum grpUsrFromTypeEnum,
	        UgSyncUserParam param) {
	    // Loads the sync rule of each group in the batch; groups without a rule are absent and
	    // nothing is done for them.
	    GetUsrGrpRuleReq getUsrGrpRuleReq = PermBuilder.of(GetUsrGrpRuleReq::new)
                .with(GetUsrGrpRuleReq::setUsrGrpIdSet, new HashSet<>(batchGrpIdList))
                .build();
        Map<Long, UsrGrpRule> grpRuleSimpleMap = UsrGrpRuleService.getGrpRuleSimpleMap(getUsrGrpRuleReq);
        if (CollectionUtils.isEmpty(grpRuleSimpleMap)) {
            return;
        }

        // Only the four sync from-types act; any other from-type reaches default and the batch is
        // left unchanged.
        switch (grpUsrFromTypeEnum) {
        case UGTYPE_SYNC:
        case UG_HAND_SYNC:
        case EVENT_SYNC:
        case TIME_SYNC:
            for (Entry<Long, UsrGrpRule> grpRuleSimple : grpRuleSimpleMap.entrySet()) {
                DLock lock = null;
                try {
                    // A distributed lock keyed by group id lets only one sync of a given group run
                    // at a time.
                    lock = DLock.create("UserGroupService/syncUserByUserGroup/dealOneGroup/" + grpRuleSimple.getKey());
                    lock.lock();
                    
                    String reason = methodName + ", " + grpUsrFromTypeEnum.getDesc();
                    // The reason string carries the method name and the from-type description into
                    // the membership request.
                    dealOneGroup(param, grpRuleSimple.getValue(), reason);
                } catch (Exception e) {
                    // A failure on one group is logged and the loop goes on to the next group.
                    logger.warn("UserGroupService.syncUserByUserGroup error", e);
                } finally {
                    // Unlocks in finally so a failing group does not keep its lock.
                    if (null != lock) {
                        lock.unlock();
                    }
                }
            }

            break;
        default:
            break;
        }
        
	}

	/**
	 * Compares a group's rule-synced members with the users its rule selects, then removes stale
	 * synced members and adds missing ones through userGroupsAssignUserWithPermLog.
	 */
	private static void dealOneGroup(UgSyncUserParam param, UsrGrpRule grpRuleSimple, String reason) {
		if (null == grpRuleSimple) {
            return;
        }
		Long userGroupId = grpRuleSimple.getUsrGrpId();
		if (null == userGroupId || Objects.equals(0L, userGroupId)) {
			return;
		}
		try {
			// Members whose from_type is one of the group-sync types.
			Set<Long> groupSync_userIDSet = getUidSetByGrpAndFromType(
					userGroupId, GrpUsrFromTypeEnum.getFromGroupTypeList());
			// Members whose from_type is one of the hand-added types.
			Set<Long> hand_userIDSet = getUidSetByGrpAndFromType(
					userGroupId, GrpUsrFromTypeEnum.getHandAddTypeList());

			Map<Long, Set<Long>> cancelGAndUMap = new HashMap<>(8);
			Map<Long, Set<Long>> increGAndUMap = new HashMap<>(8);

			// 根据规则取出对应的用户集合
			Set<Long> userIdSetByOneGrpRule = getUserIdSetByOneGrpRule(grpRuleSimple);

			// 取消用户组中，用户组用户来源类型-自动同步，但是不在目标用户集合的用户
			Set<Long> removeUSet = ListUtil.removeAll(groupSync_userIDSet, userIdSetByOneGrpRule);

			// 增量用户组中，不在用户组的目标用户集合的用户
			// 目标用户集合中去所有人工维护的用户集合
			groupSync_userIDSet.addAll(hand_userIDSet);
			// Order matters: the remove set was computed before hand-added users were merged in,
			// so hand-added users are never removed, and merging them before this subtraction
			// keeps them from being added again as synced rows. Example: synced {1, 2}, hand {3},
			// rule {2, 3, 4} gives remove {1} and add {4}.
			Set<Long> addUSet = ListUtil.removeAll(userIdSetByOneGrpRule, groupSync_userIDSet);
			
			// An empty set leaves its map empty; that request then fails validation and is skipped
			// by the WithPermLog loop.
			if (!CollectionUtils.isEmpty(removeUSet)) {
            	cancelGAndUMap.put(userGroupId, removeUSet);
            }
			if (!CollectionUtils.isEmpty(addUSet)) {
				increGAndUMap.put(userGroupId, addUSet);
			}

			PermLogReq permLogReq = param.getPermLogReq();
			// Sets this group as the log's operation item; the same PermLogReq object is shared by
			// every group of the sync, so these fields are overwritten per group.
			if (null != permLogReq) {
	            permLogReq.setOpItemId(String.valueOf(userGroupId));
	            if (null != grpRuleSimple) {
	                permLogReq.setOpItemNumber(grpRuleSimple.getUsrGrpNum());
	                permLogReq.setOpItemName(grpRuleSimple.getUsrGrpName());
	            }
			}
			
			GrpUsrFromTypeEnum grpUsrFromTypeEnum = param.getGrpUsrFromTypeEnum();
			List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
            // The cancel request is listed before the increment request and each runs its own
            // transaction.
            reqList.add(new UserGroupAssignUserReq(cancelGAndUMap, AssignModEnum.ASSIGNMODE_CANCEL,
                    grpUsrFromTypeEnum, reason));
            reqList.add(new UserGroupAssignUserReq(increGAndUMap, AssignModEnum.ASSIGNMODE_INCREMENT,
                    grpUsrFromTypeEnum, reason));

			userGroupsAssignUserWithPermLog(reqList, permLogReq);
			
		} catch (Exception e) {
			// Errors for this group, including a rule that cannot be resolved, are logged and the
			// group is left unchanged.
			logger.warn("UserGroupService.dealOneGroup, userGroupId:{}, exception", userGroupId, e);
		}
	}

	private static Set<Long> getUidSetByGrpAndFromType(Long userGroupId, List<String> fromTypeList) {
		// Returns the users of one group, filtered by from_type with bound parameters; a null or
		// empty type list returns every member.
		Set<Long> result = new HashSet<>(8);

		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("select fuserid, fusergroupid from t_sec_usergroupstaff where 1=1 ");
		sqlBuilder.append(" and fusergroupid = ? ", new Object[] { userGroupId });
		if (null != fromTypeList && !fromTypeList.isEmpty()) {
			sqlBuilder.appendIn(" and ffrom_type ", fromTypeList.toArray());
		}
		try (DataSet dataSet = DB.queryDataSet("UserGroupService.getUidSetByGrpAndFromType", DBRoute.basedata, sqlBuilder)) {

			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				result.add(row.getLong("fuserid"));
			}
		}
		return result;
	}

	private static void checkUgstd(Set<Long> ugstdIdSet) {
		// Throws KDBizException when the set is empty, nothing is loaded, or a loaded entry is
		// null; the map is checked only for emptiness and null values.
		String tips = "";
		if (CollectionUtils.isEmpty(ugstdIdSet)) {
			tips = ResManager.loadKDString("用户组分类ID为空。", "UserGroupService_12", systemType,
					new Object[] {});
			throw new KDBizException(tips);
		}

		QFilter qfStdFilter = new QFilter("id", QCP.in, ugstdIdSet);
		Map<Object, DynamicObject> ugstdDBMaps = BusinessDataServiceHelper
				.loadFromCache(PERM_USERGROUPSTANDARD, "id", new QFilter[] { qfStdFilter });
		if (CollectionUtils.isEmpty(ugstdDBMaps)) {
			tips = ResManager.loadKDString("“用户组分类”不存在。", "UserGroupService_13", systemType,
					new Object[] {});
			throw new KDBizException(tips);
		}
		for (Entry<Object, DynamicObject> map : ugstdDBMaps.entrySet()) {
			DynamicObject value = map.getValue();
			if (null == value) {
				tips = ResManager.loadKDString("“用户组分类”不存在。", "UserGroupService_13", systemType,
						new Object[] {});
				throw new KDBizException(tips);
			}
		}
	}

	private static Set<Long> getUserIdSetByOneGrpRule(UsrGrpRule grpRuleSimple) throws Exception {
		// Resolves the users a group's sync rule selects: rows of the rule's source entity whose
		// reference field matches the group's reference values, read through the user field.
		Long userGroupId = grpRuleSimple.getUsrGrpId();
		String info = "";
		
		String sourceEntNum = grpRuleSimple.getSrcEntity();
		// Missing source entity, user field or reference info throws; dealOneGroup catches it and
		// leaves the group unchanged.
		if (StringUtils.isEmpty(sourceEntNum)) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, sourceEntNum is empty.",
					userGroupId);
			throw new Exception(info);
		}

		String userfieldkey = grpRuleSimple.getUserFieldKey();
		if (StringUtils.isEmpty(userfieldkey)) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, userfieldkey is empty.",
					userGroupId);
			throw new Exception(info);
		}

		Set<GrpRefInfo> oneGrpRefInfos = UsrGrpRuleService.getOneGrpRefInfos(userGroupId);
		if (null == oneGrpRefInfos || oneGrpRefInfos.isEmpty()) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, grpRefInfo is empty.",
					userGroupId);
			throw new Exception(info);
		}
		// Uses the field key of whichever element the set yields first; every reference value is
		// matched against that one field.
		Optional<GrpRefInfo> first = oneGrpRefInfos.stream().findFirst();
		if (!first.isPresent()) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, grpRefInfo is empty.",
					userGroupId);
			throw new Exception(info);
		}
		GrpRefInfo grpRefInfo = first.get();
		String grpreffieldkey = grpRefInfo.getGrpRefFieldKey();
		if (StringUtils.isEmpty(grpreffieldkey)) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, grpreffieldkey is empty.",
					userGroupId);
			throw new Exception(info);
		}
		// Collects the reference values of all elements.
		Set<String> grpRefValueSet = oneGrpRefInfos.stream().map(GrpRefInfo::getGrpRefValue)
				.collect(Collectors.toSet());
		if (null == grpRefValueSet || grpRefValueSet.isEmpty()) {
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, grprefvalue is null.",
					userGroupId);
			throw new Exception(info);
		}
		Set<Object> grpRefValueObjSet = grpRefValueSet.stream().collect(Collectors.toSet());
		
		// Converts the reference values through FormHelper.getEntPriKeyV before they are used in
		// the IN filter.
		Object realGrpRefvalue = FormHelper.getEntPriKeyV(sourceEntNum, grpRefValueObjSet);
		String ruleconftype = grpRuleSimple.getRuleConfType();
		// USER configuration reads the user field straight from the matching source rows.
		if (GrpUsrRuleConfTypeEnum.USER.getType().equals(ruleconftype)) {
			DynamicObjectCollection doc = QueryServiceHelper.query(sourceEntNum, userfieldkey,
					new QFilter[] {new QFilter(grpreffieldkey, QCP.in, realGrpRefvalue)});
			if (CollectionUtils.isEmpty(doc)) {
				// An empty result is not an error: dealOneGroup then removes every synced member
				// of the group.
				return new HashSet<>(0);
			}
			return doc.stream().map(dyn -> dyn.getLong(userfieldkey)).collect(Collectors.toSet());
		} else if (GrpUsrRuleConfTypeEnum.CUSTOM.getType().equals(ruleconftype)) {
			// CUSTOM configuration needs at least two dot-separated parts, e.g. entry.user gives
			// FLflag entry and FLField user; a missing part returns an empty set with a warning.
			String[] split = userfieldkey.split("\\.");
			String FLflag = (null == split) ? "" : ((split.length >= 1) ? split[0] : "");
			String FLField = (null == split) ? "" : ((split.length >= 2) ? split[1] : "");
			
			if (StringUtils.isEmpty(FLflag) || StringUtils.isEmpty(FLField)) {
				logger.warn("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:{}, FLflag:{}, or FLField:{}  is empty.", userGroupId, FLflag, FLField);
				return new HashSet<>(0);
			}
			
			// The second part must be a base-data field of the source entity; otherwise an empty
			// set is returned.
			boolean isBaseData = FormHelper.isBaseData(sourceEntNum, FLField);
			if (!isBaseData) {
				logger.warn("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:{}, FLflag:{}, FLField:{}  is not baseData.", userGroupId, FLflag, FLField);
				return new HashSet<>(0);
			}
			// Queries the full dotted path so each row yields the user id from that field.
			DynamicObjectCollection doc = QueryServiceHelper.query(sourceEntNum, userfieldkey,
					new QFilter[] {new QFilter(grpreffieldkey, QCP.in, realGrpRefvalue)});
			if (CollectionUtils.isEmpty(doc)) {
				logger.warn("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:{}, FLflag:{}, FLField:{}, FL is empty.", userGroupId, FLflag, FLField);
				return new HashSet<>(0);
			}
			Set<Long> result = new HashSet<>(8);
            for (DynamicObject plainDyn : doc) {
                result.add(plainDyn.getLong(userfieldkey));
            }
			return result;
		} else {
			// Any other configuration type throws.
			info = String.format("UserGroupService.getUserIdSetByOneGrpRule, userGroupId:%s, ruleconftype illeagal.",
					userGroupId);
			throw new Exception(info);
		}
	}

	/**
	 * 根据源实体&规则配置构建筛选条件
	 * 
	 * @param userGroupId
	 * @param entityNum
	 * @param ruleJson
	 * @param groupIdNameMap
	 * @return
	 * @throws Exception
	 */
	public static QFilter checkRuleJsonRetFilter(Long userGroupId, String entityNum, String ruleJson,
			Map<Long, String> groupIdNameMap) throws Exception {
		// Builds the filter from the rule JSON against the entity's metadata; on failure it
		// rethrows a plain Exception whose localized message names the group and the entity.
		QFilter oriFilter;
		try {
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
			oriFilter = PermCommonUtil.getQFilterFromFilterGridJsonStr(entityType, ruleJson);
			return oriFilter;
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			// The group name prefix is added only for a positive id, so groupIdNameMap must then
			// be non-null.
			if (null != userGroupId && userGroupId > 0) {
				sb.append(String.format(ResManager.loadKDString("用户组“%s”中", "UserGroupService_14", systemType,
						new Object[] {}), (groupIdNameMap.get(userGroupId))));
			}
			// The entity display name is looked up again to build the message.
			String entityNumDesc = EntityMetadataCache.getDataEntityType(entityNum).getDisplayName().getLocaleValue();

			sb.append(String.format(ResManager.loadKDString("数据源实体“%1$s”，%2$s", "UserGroupService_15", systemType,
					new Object[] {}), entityNumDesc, e.getMessage()));

			String sbStr = sb.toString();
			logger.warn("UserGroupService.checkRuleJsonRetFilter, {}, exception", sbStr, e);
			throw new Exception(sbStr);
		}
	}

	/**
	 * <pre>
	 * 判断用户组分类或用户组下是否存在多继承
	 * select ui.fchildrenid , count(ui.fparentid)
	 * from t_sec_usergroup u 
	 * join t_perm_usrgrp_inh ui on u.fid = ui.fchildrenid
	 * where u.fusrgrpstdid = '0'
	 * group by ui.fchildrenid having count(ui.fparentid ) > 1
	 * </pre>
	 * @return
	 */
	public static boolean isMultiInheritance(String usrGrpStd) {
		// Returns true when some child group has more than one parent link, optionally only for
		// children in category usrGrpStd. Example: rows (parent 1, child 5) and (parent 2, child
		// 5) give one grouped row, so true.
		StringBuilder sql = new StringBuilder();
		sql.append("select ui.fchildrenid from t_sec_usergroup u ")
			.append("join t_perm_usrgrp_inh ui on u.fid = ui.fchildrenid ");
		if (StringUtils.isNotEmpty(usrGrpStd)) {
			sql.append("where u.fusrgrpstdid = ? ");
		}
		sql.append(" group by ui.fchildrenid having count(ui.fparentid) > 1");
		Object[] param = new Object[1];
		if (StringUtils.isNotEmpty(usrGrpStd)) {
			// The category must be numeric, or Long.valueOf throws NumberFormatException.
			param[0] = Long.valueOf(usrGrpStd);
		}

		// ResultSet::next is true when at least one grouped row exists.
		return (boolean) DB.query(DBRoute.basedata, sql.toString(), param, ResultSet::next);
	}

	public static void initTab(Tab tab, IFormView view) {
		// Removes the tabs added by an earlier call, listed in the page cache, so repeated calls
		// do not duplicate them.
		String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
		if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
			List<String> tabKeys = JSON.parseObject(pageCache_tabKeys, List.class);
			if (!tabKeys.isEmpty()) {
				String[] keys = tabKeys.toArray(new String[] {});
				tab.deleteControls(keys);
			}
		}

		List<Map<String, Object>> items = new ArrayList<>(10);
		List<String> allTabKeys = new ArrayList<>(10);
		// Every category except the uncategorised one, ordered by id; each gets its own tab.
		DynamicObjectCollection usrGrpStdCol = QueryServiceHelper.query(PERM_USERGROUPSTANDARD, "id,name",
				new QFilter[] { new QFilter("id", "<>", PermHelperConst.NOTCLASSIFY_STDID) }, "id");
		String selectedTab = view.getPageCache().get("pageCache_selectedTab");
		// 预设的默认tab
		boolean tabStillExist = false;
		// Fallback first key is the default-category tab's key, used when no other category
		// exists.
		String notClassifyStdId = String.valueOf(PermHelperConst.NOTCLASSIFY_STDID);
		String firstStdId = notClassifyStdId;

		for (int i = 0; i < usrGrpStdCol.size(); i++) {
			DynamicObject usrGrpStd = usrGrpStdCol.get(i);
			String usrGrpStdId = usrGrpStd.getLong("id") + "";
			// The first category in id order becomes the first tab.
			if (0 == i) {
				firstStdId = usrGrpStdId;
			}
			allTabKeys.add(usrGrpStdId);
			// Notes whether the cached selection still names an existing category.
			if (usrGrpStdId.equals(selectedTab)) {
				tabStillExist = true;
			}
			items.add(createTabPageApItem(usrGrpStdId, new LocaleString(usrGrpStd.getString("name"))));
		}
		// The default-category tab is always added last.
		allTabKeys.add(notClassifyStdId);
		items.add(createTabPageApItem(notClassifyStdId,
				new LocaleString(ResManager.loadKDString("默认分类", "UserGroupService_16", systemType, new Object[] {}))));
		tab.addControls(items);
		// Caches all keys and the first key for the search-tab methods and for the next call.
		view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(allTabKeys));
		view.getPageCache().put("pageCache_firstTabKey", firstStdId);

		// 缓存中选中的tab既不是默认分类、也已不存在时，选中第一个tab
		if (!notClassifyStdId.equals(selectedTab) && !tabStillExist) {
			// Reached when the cached selection is neither the default tab nor an existing
			// category, e.g. it was deleted or no tab was selected yet; the first tab is then
			// selected.
			tab.selectTab(firstStdId);
			tab.activeTab(firstStdId);
		} else {
			// Reselects the cached tab, including the default-category tab.
			tab.selectTab(selectedTab);
			tab.activeTab(selectedTab);
		}
	}

	/**
	 * 添加搜索结果到tab
	 * 
	 * @param tab
	 * @param view
	 */
	public static void addSearchTab(Tab tab, IFormView view) {
		// Marks search mode in the page cache; exitSearchMode removes the mark.
		view.getPageCache().put("pageCache_isSearchMode", "1");
		List<String> tabKeys = new ArrayList<>(10);
		String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
		if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
			// The search tab already exists, so it is only reselected.
			if (pageCache_tabKeys.contains("searchresult")) {
				tab.selectTab("searchresult");
				tab.activeTab("searchresult");
				return;
			}
			tabKeys = JSON.parseObject(pageCache_tabKeys, List.class);
		}
		List<Map<String, Object>> items = new ArrayList<>(10);

		items.add(createTabPageApItem("searchresult",
				new LocaleString(ResManager.loadKDString("搜索结果", "UserGroupService_17", systemType, new Object[] {}))));
		// Inserts the search tab after the tabs listed in the cache, at the index equal to their
		// count.
		tab.insertControls(tabKeys.size(), items);
		// The key is recorded only when the cache already listed tabs.
		if (!tabKeys.isEmpty()) {
			tabKeys.add("searchresult");
			view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(tabKeys));
		}

		tab.selectTab("searchresult");
		tab.activeTab("searchresult");
	}

	/**
	 * 从搜索模式退出
	 * 
	 * @param tab
	 * @param view
	 */
	public static void exitSearchMode(Tab tab, IFormView view) {
		// Leaves search mode: drops the flag, deletes the search tab, removes its key from the
		// cache and selects the first category tab.
		view.getPageCache().remove("pageCache_isSearchMode");
		// 回到第一个分类
		String pageCache_firstTabKey = view.getPageCache().get("pageCache_firstTabKey");
		tab.deleteControls(new String[] { "searchresult" });
		String pageCache_tabKeys = view.getPageCache().get("pageCache_tabKeys");
		if (StringUtils.isNotEmpty(pageCache_tabKeys)) {
			List<String> tabKeys = JSON.parseObject(pageCache_tabKeys, List.class);
			tabKeys.remove("searchresult");
			view.getPageCache().put("pageCache_tabKeys", JSON.toJSONString(tabKeys));
		}

		// Relies on pageCache_firstTabKey, which initTab stores.
		tab.selectTab(pageCache_firstTabKey);
		tab.activeTab(pageCache_firstTabKey);
	}

	private static Map<String, Object> createTabPageApItem(String key, LocaleString name) {
		// Builds the control map that the Tab add and insert calls take.
		TabPageAp tabPageAp = new TabPageAp();
		tabPageAp.setKey(key);
		tabPageAp.setName(name);
		return tabPageAp.createControl();
	}

	public static void tabSelected(String tabKey, IFormView view, IDataModel model) {
		// A blank key is ignored; any other key is remembered as the selected tab for initTab.
		if (StringUtils.isEmpty(tabKey)) {
			return;
		}
		view.getPageCache().put("pageCache_selectedTab", tabKey);

		if ("searchresult".equals(tabKey)) {
			// Search tab: rebuilds the entry from the group ids cached by the search.
			model.beginInit();
			// 清除分类下用户组条目
			model.deleteEntryData("treeentryentity");
			// 存在entryentity控件时一并清空
			if (view.getControl("entryentity") != null) {
				model.deleteEntryData("entryentity");
			}

			String pageCache_searchResultIds = view.getPageCache().get("pageCache_searchResultIds");
			if (StringUtils.isEmpty(pageCache_searchResultIds)) {
				// With no cached ids the method returns here, leaving the cleared entry.
				model.endInit();
				view.updateView("treeentryentity");
				view.updateView("entryentity");
				return;
			}
			List<Long> searchIdsList = JSON.parseObject(pageCache_searchResultIds, List.class);

			// Rows are id, pid and group; pid "0" places every result at the top level.
			TableValueSetter vs = new TableValueSetter(new String[] { "id", "pid", "usrgrp" });
			for (Long usrGrpId : searchIdsList) {
				vs.addRow(new Object[] { usrGrpId, "0", usrGrpId });
			}
			((AbstractFormDataModel) model).batchCreateNewEntryRow("treeentryentity", vs);
			model.endInit();
			view.updateView("treeentryentity");
			view.updateView("entryentity");
			return;
		}

		model.beginInit();
		model.deleteEntryData("treeentryentity");

		TableValueSetter vs = new TableValueSetter(new String[] { "id", "pid", "usrgrp" });
		// A category key must be numeric, or Long.valueOf throws.
		QFilter qFilter = new QFilter(USERGROUP_USRGRPSTD, QCP.equals, Long.valueOf(tabKey));
		QFilter[] filters = new QFilter[] { qFilter };
		DynamicObjectCollection groupObjs = QueryServiceHelper.query(USERGROUP_MAIN_ENTITY_TYPE, "id", filters, "id asc");
		// 判断这个用户组分类下是否存在多继承
		if (isMultiInheritance(tabKey)) {
			for (DynamicObject group : groupObjs) {
				String id = group.getString("id");
				vs.addRow(new Object[] { id, "0", id });
			}
		} else {
			// Reads the links whose parent group belongs to this category.
			qFilter = new QFilter("parent.usrgrpstd", QCP.equals, Long.valueOf(tabKey));
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(USERGROUP_INH_MAIN_ENTITY_TYPE,
					String.join(",", new String[] { USERGROUP_INH_PROP_PARENT, USERGROUP_INH_PROP_CHILDREN }),
					new QFilter[] { qFilter });
			Set<String> childGroupIds = new HashSet<>(8);
			for (DynamicObject object : dynamicObjects) {
				String parentId = object.getString(USERGROUP_INH_PROP_PARENT);
				String childId = object.getString(USERGROUP_INH_PROP_CHILDREN);
				childGroupIds.add(childId);
				// Each link becomes a row under its parent.
				vs.addRow(new Object[] { childId, parentId, childId });
			}

			// Groups that are not a child in any such link become top-level rows with pid "0".
			for (DynamicObject group : groupObjs) {
				String curGrpId = group.getString("id");
				if (!childGroupIds.contains(curGrpId)) {
					vs.addRow(new Object[] { curGrpId, "0", curGrpId });
				}
			}
		}
		((AbstractFormDataModel) model).batchCreateNewEntryRow("treeentryentity", vs);
		model.endInit();
		view.updateView("treeentryentity");
	}

	public static void hyperLinkClick(int rowIndex, IFormView view, TreeEntryGrid treeEntryGrid,
			CloseCallBack closeCallBack) {
		// Opens the clicked group in a new main tab, reusing an already open page for the same
		// group; rowIndex must be a valid index into the entry's rows.
		EntryData entryData = treeEntryGrid.getEntryData();
		DynamicObject[] dataEntitys = entryData.getDataEntitys();
		if (dataEntitys != null) {
			DynamicObject dataEntity = dataEntitys[rowIndex];
			Long usrGrpId = dataEntity.getLong("id");

			String parentPageId = view.getPageId();
			// The page id combines the parent page id and the group id, so a second click finds
			// the page opened by the first.
			final String prePageId = parentPageId + "_showForm_userGroupList_" + usrGrpId;
			// 当前页面已经打开了用户组弹框，则跳转至该页面
			IFormView iformView = view.getViewNoPlugin(prePageId);
			if (iformView != null) {
				// The group is already open from this page, so the user is sent to it.
				PermCommonUtil.redirectToExistedPage(prePageId, view);
				return;
			}
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId(USERGROUP_MAIN_ENTITY_TYPE);
			bsp.setPkId(usrGrpId);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setPageId(prePageId);
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setCloseCallBack(closeCallBack);
			StringBuilder failInfo = new StringBuilder();
			// Edits only when the modifyusrgrp mutex is granted; otherwise opens read-only and
			// passes the mutex message as mutexMes.
			if (MutexHelper.require(UserGroupService.USERGROUP_MAIN_ENTITY_TYPE, usrGrpId, "modifyusrgrp",
					failInfo)) {
				bsp.setStatus(OperationStatus.EDIT);
			} else {
				bsp.setStatus(OperationStatus.VIEW);
				bsp.setCustomParam("mutexMes", failInfo.toString());
			}
			view.showForm(bsp);
		}
	}

	/**
	 * 删除用户组关联的数据
	 * 
	 * @param usrGrpId
	 */
	public static void deleteUsrGrpRelatedData(Long usrGrpId) {
		// 删除用户组继承
		DeleteServiceHelper.delete(USERGROUP_INH_MAIN_ENTITY_TYPE, new QFilter[] {
				new QFilter(USERGROUP_INH_PROP_PARENT, QCP.equals, usrGrpId)
						.or(new QFilter(USERGROUP_INH_PROP_CHILDREN, QCP.equals, usrGrpId)) });
		// 用户组中人
		DeleteServiceHelper.delete(UserGroupService.USERGROUPREL_MAIN_ENTITY_TYPE,
				new QFilter[] { new QFilter(UserGroupService.USERGROUPREL_PROP_USERGROUP, QCP.equals, usrGrpId) });
		// 用户组
		DeleteServiceHelper.delete(USERGROUP_MAIN_ENTITY_TYPE, new QFilter[] { new QFilter("id", QCP.equals, usrGrpId) });
		// 业务角色授权用户组
		DeleteServiceHelper.delete("perm_usrgrpbusirole",
				new QFilter[] { new QFilter("usergroup", QCP.equals, usrGrpId) });
		// 同步用户组事件配置表
		EventCenterService.deleteUsrGrpEventData(usrGrpId);
		// 用户同步规则配置表
		DeleteServiceHelper.delete(PERM_USRGRPSYNC_RULE,
				new QFilter[] { new QFilter("usergroup", QCP.equals, usrGrpId) });
		// 用户组角色
		DeleteServiceHelper.delete("perm_usrgrprole",
				new QFilter[] { new QFilter("usrgrpid", QCP.equals, usrGrpId) });
	}

	/**
	 * 根据用户组ID集合获取用户组ID-用户组集合
	 * 
	 * @param usrGrpIds
	 * @return
	 */
	public static Map<Object, DynamicObject> getUsrGrpObjById(List<Long> usrGrpIds) {
		// An empty or null list returns an empty map without a query.
		if (CollectionUtils.isEmpty(usrGrpIds)) {
			return new HashMap<>(1);
		}
		return BusinessDataServiceHelper.loadFromCache(usrGrpIds.toArray(), USERGROUP_MAIN_ENTITY_TYPE);
	}

	public static Set<String> getDimUsrGrpStrSet(Set<String> roleIdSet, 
			Set<String> queryDBDimTypeSet, Set<Long> queryDBDimIdSet, Set<Long> queryDBUsrGrpIdSet, boolean containRole) {
		
		// where 1=1 lets every optional clause start with and; a null or empty set adds no
		// condition.
		StringBuilder sql = new StringBuilder(
				"select fdimid, fdimtype, fusrgrpid,froleid from t_perm_usrgrprole where 1=1 ");
		List<Object> params = new ArrayList<>(8);
		if (null != roleIdSet && !roleIdSet.isEmpty()) {
			// Role ids and dimension types are bound as placeholders, one per value.
			String placeholders = String.join(",", Collections.nCopies(roleIdSet.size(), "?"));
			sql.append(" and froleid in (").append(placeholders).append(")");
			params.addAll(roleIdSet);
		}
		if (null != queryDBDimTypeSet && !queryDBDimTypeSet.isEmpty()) {
			List<String> queryDBDimTypeList = 
					queryDBDimTypeSet.stream().map(String::valueOf).collect(Collectors.toList());
			String placeholders = String.join(",", Collections.nCopies(queryDBDimTypeList.size(), "?"));
			sql.append(" and fdimtype in (").append(placeholders).append(")");
			params.addAll(queryDBDimTypeList);
		}
		if (null != queryDBUsrGrpIdSet && !queryDBUsrGrpIdSet.isEmpty()) {
			List<String> queryDBUserIdList = 
					queryDBUsrGrpIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			// Group ids and dimension ids are Long values joined inline into their IN lists.
			String queryDBUserIdStr = String.join(",", queryDBUserIdList);
			sql.append(" and fusrgrpid in (").append(queryDBUserIdStr).append(")");
		}
		if (null != queryDBDimIdSet && !queryDBDimIdSet.isEmpty()) {
			List<String> queryDBDimIdList = 
					queryDBDimIdSet.stream().map(String::valueOf).collect(Collectors.toList());
			String queryDBDimIdStr = String.join(",", queryDBDimIdList);
			sql.append(" and fdimid in (").append(queryDBDimIdStr).append(")");
		}
		
		// Each row becomes dimtype$dimid$roleid when containRole is true, else
		// dimtype$dimid$usrgrpid; e.g. type org, dimension 100 and group 7 give org$100$7, and
		// duplicates collapse in the set.
		return DB.query(DBRoute.permission, sql.toString(), params.toArray(), resultSet -> {
			Set<String> set = new HashSet<>(8);
			while(resultSet.next()) {
				long fdimid = resultSet.getLong("fdimid");
				String fdimtype = resultSet.getString("fdimtype");
				if (containRole) {
					String froleid = resultSet.getString("froleid");
					set.add(fdimtype + "$" + fdimid + "$" + froleid);
				} else {
					long fusrgrpid = resultSet.getLong("fusrgrpid");
					set.add(fdimtype + "$" + fdimid + "$" + fusrgrpid);
				}
			}
			return set;
		});
		
	}
	
	private static List<QFilter> getFilter(GetUsrGrpReq req) {
		// A null request is treated as empty; each non-empty set adds one IN filter on category,
		// id or the sync-rule flag.
		if (null == req) {
			req = new GetUsrGrpReq();
		}
		List<QFilter> filterList = new ArrayList<>(10);

		Set<Long> stdIdSet = req.getStdIdSet();
		if (null != stdIdSet && !stdIdSet.isEmpty()) {
			filterList.add(new QFilter(USERGROUP_USRGRPSTD, QCP.in, stdIdSet));
		}

		Set<Object> grpIdSet = req.getGrpIdSet();
		if (null != grpIdSet && !grpIdSet.isEmpty()) {
			filterList.add(new QFilter("id", QCP.in, grpIdSet));
		}

		Set<String> setedRuleFlagSet = req.getSetedRuleFlagSet();
		if (null != setedRuleFlagSet && !setedRuleFlagSet.isEmpty()) {
			filterList.add(new QFilter(UserGroupService.USERGROUP_SETED_USRSYCRULE, QCP.in, setedRuleFlagSet));
		}

		return filterList;
	}

}
