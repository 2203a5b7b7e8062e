/*
 * Gives static access to field-level permissions: the read methods pass straight through to
 * FieldPermissionCache. The two copy methods give a target user the field-permission rows or
 * field-scheme rows that a source user has and the target lacks. Each copy method queries both
 * users' rows, left-joins the source rows to the target rows on every permission column, and saves
 * new rows for the target only where the join found no match.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 字段权限接口。
 */
public class FieldPermission {

	/**
	 * 获取实体显示规则
	 * @param userId 用户ID
	 * @param orgId 组织ID
	 * @param appId 应用ID
	 * @param entityNum 实体编码
	 */
	public static FieldControlRule getFieldControlRule(long userId,long orgId, String appId, String entityNum) {
		// Returns the rule that FieldPermissionCache computes for this user, organization, app and
		// entity.
		return FieldPermissionCache.getFieldControlRule(userId, orgId, appId, entityNum);
	}

	/**
	* 复制用户的字段权限
	* @param sourceUserId 源用户ID
	* @param targetUserId 目标用户ID
	*/
	public static void copyUserFieldPerm(long sourceUserId, long targetUserId){
		// The algo key labels both DataSet queries of this copy.
		String algoKey = "FieldPermission.copyUserFieldPerm";
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("user.id", "=",sourceUserId);
		QFilter[] qFilters1 = new QFilter[1];
		qFilters1[0] = new QFilter("user.id", "=",targetUserId);
		ORM orm = ORM.create();
		try(DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userfieldperm", "user.id,fieldperm.id,org.id,dimtype,includesuborg", qFilters);
			DataSet targetDS = orm.queryDataSet(algoKey, "perm_userfieldperm", "user.id,fieldperm.id,org.id,dimtype,includesuborg", qFilters1)){
			//已有字段权限方案不复制
			try(DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT).on("fieldperm.id", "fieldperm.id").on("org.id", "org.id")
					.on("dimtype", "dimtype").on("includesuborg", "includesuborg")
					//join后源、目标用户没有共同字段，表示目标用户无该字段且和源用户对应需要新增
					//源用户存在，目标用户存在，join后用户id均存在
					//源用户存在，目标用户无，join后目标用户无
					//源用户无，目标用户存在，流程中不会出现
					//源用户无，目标用户无，流程中不会出现
					.select(new String[]{"fieldperm.id", "org.id", "dimtype", "includesuborg"}, new String[]{"user.id as targetuser"}).finish()){
				List<DynamicObject> copyList = new ArrayList<>(8);
				for (Row row : preCopyDS) {
					// An empty target user means the target has no identical row. Example: the
					// source holds scheme A in org 1 and scheme B in org 2, and the target holds
					// only scheme A in org 1, so only the B row is copied. A target row that
					// differs only in includesuborg does not count as a match.
					if (StringUtils.isEmpty(row.getString("targetuser"))) {
						DynamicObject userFieldPerm = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
						userFieldPerm.set("user", targetUserId);
						userFieldPerm.set("fieldperm", row.get("fieldperm.id"));
						userFieldPerm.set("org", row.get("org.id"));
						userFieldPerm.set("dimtype", row.get("dimtype"));
						userFieldPerm.set("includesuborg", row.get("includesuborg"));
						copyList.add(userFieldPerm);
					}
				}
				// All missing rows are saved in one call; the DataSets are closed by the enclosing
				// try blocks.
				SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 复制用户的字段权限方案
	 * @param sourceUserId 源用户ID
	 * @param targetUserId 目标用户ID
	 */
	public static void copyUserFps(long sourceUserId, long targetUserId){
		// The algo key labels both DataSet queries of this copy.
		String algoKey = "FieldPermission.copyUserFps";
		QFilter[] qFilters = new QFilter[1];
		qFilters[0] = new QFilter("user.id", "=",sourceUserId);
		QFilter[] qFilters1 = new QFilter[1];
		qFilters1[0] = new QFilter("user.id", "=",targetUserId);
		ORM orm = ORM.create();
		try(DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userfieldscheme", "user.id, fps.id, app.id, ent.id, dimtype, dimid, includesub", qFilters);
			DataSet targetDS = orm.queryDataSet(algoKey, "perm_userfieldscheme", "user.id, fps.id, app.id, ent.id, dimtype, dimid, includesub", qFilters1)){
			//已有字段权限方案不复制
			try(DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT).on("fps.id", "fps.id").on("app.id", "app.id")
					.on("ent.id", "ent.id").on("dimtype", "dimtype")
					.on("dimid", "dimid").on("includesub", "includesub")
					//join后源、目标用户没有共同字段，表示目标用户无该字段且和源用户对应需要新增
					//源用户存在，目标用户存在，join后用户id均存在
					//源用户存在，目标用户无，join后目标用户无
					//源用户无，目标用户存在，流程中不会出现
					//源用户无，目标用户无，流程中不会出现
					.select(new String[]{"fps.id", "app.id", "ent.id", "dimtype", "dimid", "includesub"}, new String[]{"user.id as targetuser"}).finish()){
				List<DynamicObject> copyList = new ArrayList<>(8);
				for (Row row : preCopyDS) {
					// Only unmatched source rows become new scheme rows owned by the target user;
					// rows the target already has are left unchanged.
					if (StringUtils.isEmpty(row.getString("targetuser"))) {
						DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("perm_userfieldscheme");
						dyn.set("user", targetUserId);
						dyn.set("fps", row.get("fps.id"));
						dyn.set("app", row.get("app.id"));
						dyn.set("ent", row.get("ent.id"));
						dyn.set("dimtype", row.get("dimtype"));
						dyn.set("dimid", row.get("dimid"));
						dyn.set("includesub", row.get("includesub"));
						copyList.add(dyn);
					}
				}
				SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));
			}
		}
	}

	/**
	 * 获取字段的显示规则（相同字段不同方案合并）
	 */
	public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
		// Delegates to FieldPermissionCache, which merges rules for the same field coming from
		// different schemes.
		return FieldPermissionCache.getFieldRulesSum(pUserId, pAppId, pEntityNum);
	}


	/**
	 * 获取用户的字段权限，不合并方案
	 */
	public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
		// Delegates to FieldPermissionCache and keeps each scheme's rules apart, without merging.
		return FieldPermissionCache.getFieldControlRules(pUserId, pAppId, pEntityNum);
	}

	@Deprecated
	public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
	    // Delegates to FieldPermissionCache and returns its map from Long keys to rules unchanged.
	    return FieldPermissionCache.getAllFieldControlRule(pUserId, pAppId, pEntityNum);
	}
}
