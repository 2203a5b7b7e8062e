/*
 * Keeps user-group sync rules (entity perm_usrgrpsync_rule) in step with their user groups and
 * listen events. The static query helpers build their filters through getFilter from a
 * GetUsrGrpRuleReq and return rule data keyed by rule id or by user group id. After a save,
 * afterMainEntitySave re-reads the saved rules and sets fseted_usrsycrule to "1" on their groups.
 * It can also clone each rule onto ungoverned groups of the same standard, then raises listen
 * events for rules whose source entity or operation changed. After a delete, afterDel relies on a
 * compressed JSON snapshot placed by the caller in the custom parameter map to clear relation
 * rows, reset the flag to "0" and delete event data.
 */
package kd.bos.permission.service.usrgrp;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.usrgrprule.GetUsrGrpRuleReq;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprule.GrpRefInfo;
import kd.bos.permission.model.perm.usrgrprule.UsrGrpRule;
import kd.bos.permission.service.CommonService;
import kd.bos.permission.service.EventCenterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UsrGrpRuleService extends CommonService implements IPermExt {

	private static final Log log = LogFactory.getLog(UsrGrpRuleService.class);

	/** 获取所有的用户组ID **/
	public static Set<Long> getUsrGrpIdSet(GetUsrGrpRuleReq usrGrpRuleReq) {
		// A null request is treated as empty, so no filter is added and every rule's group is
		// returned.
		List<QFilter> filter = getFilter(usrGrpRuleReq);
		DynamicObjectCollection doc = QueryServiceHelper.query("perm_usrgrpsync_rule", "usergroup_id",
				filter.toArray(filter.toArray(new QFilter[filter.size()])), "");
		if (null == doc || doc.isEmpty()) {
			return new HashSet<>(0);
		}
		// Collecting into a set removes duplicates when several rules point at the same group.
		return doc.stream().map(dyn -> dyn.getLong("usergroup_id")).collect(Collectors.toSet());
	}

	/**
	 * Adds one filter per criterion that is non-null and non-empty; a request with none of them
	 * yields an empty list.
	 */
	private static List<QFilter> getFilter(GetUsrGrpRuleReq req) {
		if (null == req) {
			// Substitutes an empty request so the getters below never run on null.
			req = new GetUsrGrpRuleReq();
		}
		List<QFilter> filterList = new ArrayList<>(10);
		Set<String> mainIdSet = req.getMainIdSet();
		if (null != mainIdSet && !mainIdSet.isEmpty()) {
			// Main ids arrive as strings and are converted for the numeric id column; a
			// non-numeric id throws NumberFormatException.
			filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
		}
		Set<Long> usrGrpIdSet = req.getUsrGrpIdSet();
		if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
			filterList.add(new QFilter("usergroup", "in", usrGrpIdSet));
		}
		Set<String> sourceEntNumSet = req.getSourceEntNumSet();
		if (null != sourceEntNumSet && !sourceEntNumSet.isEmpty()) {
			filterList.add(new QFilter("source_entity", "in", sourceEntNumSet));
		}
		return filterList;
	}

	public static Map<Long, UsrGrpRule> getGrpRuleSimpleMap(GetUsrGrpRuleReq req) {
		List<QFilter> filterList = getFilter(req);
		try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRuleService.getGrpRuleSimpleMap",
				"perm_usrgrpsync_rule",
				"id, usergroup_id, usergroup.number, usergroup.name, source_entity_id, userfieldkey, iscomplexrule, oper, ruleconftype",
				filterList.toArray(new QFilter[filterList.size()]), "");) {
			// Keyed by user group id, not rule id, so when two rules share a group the row read
			// later overwrites the earlier one.
			Map<Long, UsrGrpRule> map = new HashMap<>(8);
			UsrGrpRule one = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				Long id = row.getLong("id");
				Long usergroup_id = row.getLong("usergroup_id");
				String source_entity_id = row.getString("source_entity_id");
				String userfieldkey = row.getString("userfieldkey");
				Boolean iscomplexrule = row.getBoolean("iscomplexrule");
				String oper = row.getString("oper");
				String ruleconftype = row.getString("ruleconftype");
				one = PermBuilder.of(UsrGrpRule::new).with(UsrGrpRule::setId, id)
						.with(UsrGrpRule::setUsrGrpId, usergroup_id).with(UsrGrpRule::setUsrGrpNum, row.getString("usergroup.number"))
						.with(UsrGrpRule::setUsrGrpName, row.getString("usergroup.name"))
						.with(UsrGrpRule::setSrcEntity, source_entity_id).with(UsrGrpRule::setUserFieldKey, userfieldkey)
						.with(UsrGrpRule::setComplexRule, iscomplexrule).with(UsrGrpRule::setOper, oper)
						.with(UsrGrpRule::setRuleConfType, ruleconftype).build();
				map.put(usergroup_id, one);
			}
			return map;
		} catch (Throwable e) {
			throw e;
		}
	}

	public static Map<Long, Set<GrpRefInfo>> getGrpRefInfoMap(GetUsrGrpRuleReq req) {
		List<QFilter> filterList = getFilter(req);
		// Selecting entry fields yields one row per rule entry; ordering by id keeps each group's
		// LinkedHashSet in rule-id order.
		try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRuleService.getGrpRefInfoMap", "perm_usrgrpsync_rule",
				"usergroup_id, entryentity.d_grpreffieldkey, entryentity.d_grprefbdtype, entryentity.d_grprefvalue",
				filterList.toArray(new QFilter[filterList.size()]), "id asc");) {
			Map<Long, Set<GrpRefInfo>> map = new HashMap<>(8);
			GrpRefInfo grpRefInfo = null;
			while (ds.hasNext()) {
				Row row = ds.next();
				Long usergroup_id = row.getLong("usergroup_id");
				String d_grpreffieldkey = row.getString("entryentity.d_grpreffieldkey");
				// Rows without a field key contribute nothing, so a group whose rules have no
				// entries is absent from the map.
				if (StringUtils.isEmpty(d_grpreffieldkey)) {
					continue;
				}
				String d_grprefbdtype = row.getString("entryentity.d_grprefbdtype");
				String d_grprefvalue = row.getString("entryentity.d_grprefvalue");
				grpRefInfo = new GrpRefInfo(null, d_grpreffieldkey, d_grprefbdtype, d_grprefvalue);
				map.computeIfAbsent(usergroup_id, k -> {
					return new LinkedHashSet<>(8);
				}).add(grpRefInfo);
			}
			return map;
		} catch (Throwable e) {
			throw e;
		}
	}

	/** 获取单个用户组的所有引用信息 **/
	public static Set<GrpRefInfo> getOneGrpRefInfos(Long grpId) {
		// Null or 0 short-circuits to an empty set without querying.
		if (null == grpId || Objects.equals(0L, grpId)) {
			return new HashSet<>(0);
		}
		GetUsrGrpRuleReq req = PermBuilder.of(GetUsrGrpRuleReq::new)
				.with(GetUsrGrpRuleReq::setUsrGrpIdSet, ListUtil.newHashSet(grpId)).build();
		Map<Long, Set<GrpRefInfo>> grpRefInfoMap = getGrpRefInfoMap(req);
		Set<GrpRefInfo> grpRefInfos = grpRefInfoMap.get(grpId);
		// Callers always get a set, never null, even when the group has no entries.
		return null == grpRefInfos ? new HashSet<>(0) : grpRefInfos;
	}

	public static Map<String, String[]> getSourceEntOperMap(GetUsrGrpRuleReq req) {
		List<QFilter> filterList = getFilter(req);
		try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRuleService.getSourceEntOperMap",
				"perm_usrgrpsync_rule", "id, source_entity, oper", filterList.toArray(new QFilter[filterList.size()]),
				"");) {
			// Keyed by rule id as a string; each value is a two-element array with the source
			// entity at index 0 and the operation at index 1, the layout createListenEvent expects
			// from its snapshot.
			Map<String, String[]> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				String ruleId = row.getString("id");
				String source_entity = row.getString("source_entity");
				String oper = row.getString("oper");
				map.put(ruleId, new String[] { source_entity, oper });
			}
			return map;
		} catch (Throwable e) {
			throw e;
		}
	}

	public static Map<String, String[]> getGrpSourceEntOperMap(GetUsrGrpRuleReq req) {
		List<QFilter> filterList = getFilter(req);
		try (DataSet ds = QueryServiceHelper.queryDataSet("UsrGrpRuleService.getGrpSourceEntOperMap",
				"perm_usrgrpsync_rule", "usergroup_id, source_entity, oper",
				filterList.toArray(new QFilter[filterList.size()]), "");) {
			// Keyed by user group id as a string, the layout afterDel expects, since it converts
			// the keys back with Long.valueOf; a later rule for the same group overwrites an
			// earlier one.
			Map<String, String[]> map = new HashMap<>(8);
			while (ds.hasNext()) {
				Row row = ds.next();
				String usergroup_id = row.getString("usergroup_id");
				String source_entity = row.getString("source_entity");
				String oper = row.getString("oper");
				map.put(usergroup_id, new String[] { source_entity, oper });
			}
			return map;
		} catch (Throwable e) {
			throw e;
		}

	}

	@Override
	public PermResult afterMainEntitySave(PermOperationReq req) {
		Set<String> mainIdSet = req.getMainIdSet();
		List<String> tipList = new ArrayList<>(10);
		try {
			if (null != mainIdSet && !mainIdSet.isEmpty()) {
				// 是否自动创建同步规则
				boolean autoCreateRule = checkAutoCreateRule(req);

				Set<Long> usrGrpIdSet = new HashSet<>(8);
				Map<Long, DynamicObject> ruleIdDynMap = new HashMap<>(8);
				Map<String, String[]> afterSourceEntOperMap = new HashMap<>(8);

				// 获取保存之后的字段信息
				GetUsrGrpRuleReq getUsrGrpRuleReq = PermBuilder.of(GetUsrGrpRuleReq::new)
						.with(GetUsrGrpRuleReq::setMainIdSet, mainIdSet).build();
				// One query fills all three output collections in place.
				getAutoCreateRuleParams(getUsrGrpRuleReq,usrGrpIdSet,ruleIdDynMap,autoCreateRule,afterSourceEntOperMap);

				// Runs before autoCreateSyncRule so the groups owning the just-saved rules already
				// carry "1" and are not chosen again as groups without a rule.
				updateGrpSetRule(usrGrpIdSet, "1");

				if (autoCreateRule) {
					// 自动创建同步规则
					autoCreateSyncRule(ruleIdDynMap, tipList);
				}
				// Compares only the saved rules against the snapshot; rules added by auto-creation
				// are not part of afterSourceEntOperMap.
				createListenEvent(req, afterSourceEntOperMap);
			}
			super.afterMainEntitySaveExt(req);
		} catch (Exception e) {
			log.warn("UsrGrpRuleService.afterMainEntitySave error.", e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok(new StringBuilder(SerializationUtils.toJsonString(tipList)));
	}

	private void createListenEvent(PermOperationReq req, Map<String, String[]> afterSourceEntOperMap)
			throws Exception {
		Set<String> mainIdSet = req.getMainIdSet();
		Map<String, Object> customParamMap = req.getCustomParamMap();
		// The snapshot is optional; without it no listen events are raised.
		Object preSourceEntOperMapObj = null == customParamMap ? null : customParamMap.get("preSourceEntOperMap");
		if (null == afterSourceEntOperMap || afterSourceEntOperMap.isEmpty() || null == mainIdSet || mainIdSet.isEmpty()
				|| null == preSourceEntOperMapObj) {
			return;
		}
		Map<String, String[]> preSourceEntOperMap = null;
		// The snapshot must be a String; any other type throws ClassCastException, which the
		// caller wraps.
		String preSourceEntOperMapStr = (String) preSourceEntOperMapObj;
		if (StringUtils.isNotEmpty(preSourceEntOperMapStr)) {
			// The snapshot is compressed JSON that is decompressed and then parsed as a map of
			// rule id to [sourceEntity, oper].
			String uncompress = StrUtil.uncompress(preSourceEntOperMapStr);
			preSourceEntOperMap = new ObjectMapper().readValue(uncompress,
					new TypeReference<Map<String, String[]>>() {
					});
		}
		// An empty snapshot string leaves an empty map, so every saved rule counts as changed.
		preSourceEntOperMap = null == preSourceEntOperMap ? new HashMap<>(0) : preSourceEntOperMap;
		for (Map.Entry<String, String[]> afterSourceEntOper : afterSourceEntOperMap.entrySet()) {
			String ruleId = afterSourceEntOper.getKey();
			String[] value = afterSourceEntOper.getValue();
			if (StringUtils.isEmpty(ruleId) || null == value || value.length < 2) {
				continue;
			}
			String newSourceEnt = value[0];
			String newOper = value[1];
			String[] preSourceEntOper = preSourceEntOperMap.get(ruleId);
			// Missing old values become "". For example, new ["e1","save"] with no old entry
			// differs from ("",""), so an event is created with oldOper "".
			String oldSourceEnt = (null == preSourceEntOper || preSourceEntOper.length < 1) ? "" : preSourceEntOper[0];
			String oldOper = (null == preSourceEntOper || preSourceEntOper.length < 2) ? "" : preSourceEntOper[1];

			// Rules whose source entity and operation are both unchanged raise no event.
			if (Objects.equals(newSourceEnt, oldSourceEnt) && Objects.equals(newOper, oldOper)) {
				continue;
			}
			EventCenterService.createListenEvent(newSourceEnt, newOper, oldOper);
		}
	}

	/**
	 * Fills the caller's collections instead of returning. Because entry fields are selected, a
	 * rule with several entries yields several rows, and ruleIdDynMap keeps the last row per rule
	 * id.
	 */
	private void getAutoCreateRuleParams(GetUsrGrpRuleReq req, Set<Long> usrGrpIdSet,
			Map<Long, DynamicObject> ruleIdDynMap, boolean autoCreateRule,
			Map<String, String[]> afterSourceEntOperMap) {
		List<QFilter> filterList = getFilter(req);
		DynamicObjectCollection doc = QueryServiceHelper.query("perm_usrgrpsync_rule",
				"id, usergroup_id, usergroup.usrgrpstd.id, source_entity_id, userfieldkey, iscomplexrule, oper, ruleconftype, entryentity.d_grpreffieldkey, entryentity.d_grprefbdtype, entryentity.d_grprefvalue",
				filterList.toArray(new QFilter[filterList.size()]), "id asc");
		if (null == doc || doc.isEmpty()) {
			return;
		}

		for (DynamicObject dyn : doc) {
			Long ruleId = dyn.getLong("id");
			Long usergroup_id = dyn.getLong("usergroup_id");
			// 收集用户组信息
			if (null != usergroup_id && !Objects.equals(0L, usergroup_id)) {
				usrGrpIdSet.add(usergroup_id);
			}
			// 规则信息缓存
			if (autoCreateRule) {
				// Rows are cached only when auto-creation is on, since only autoCreateSyncRule
				// reads them.
				ruleIdDynMap.put(ruleId, dyn);
			}
			afterSourceEntOperMap.put(dyn.getString("id"),
					new String[] { dyn.getString("source_entity_id"), dyn.getString("oper") });
		}
	}

	/**
	 * Writes the flag with direct batch SQL, one parameter row per group, bypassing the ORM. The
	 * bos_usrgrp data-entity cache is then cleared so later reads see the new value.
	 */
	private static void updateGrpSetRule(Set<Long> usrGrpIdSet, String usrSycRuleStatus) {
		if (null == usrGrpIdSet || usrGrpIdSet.isEmpty() || StringUtils.isEmpty(usrSycRuleStatus)) {
			return;
		}
		List<Object[]> paramList = usrGrpIdSet.stream().map(x -> new Object[] { usrSycRuleStatus, x })
				.collect(Collectors.toList());
		DB.executeBatch(DBRoute.basedata, "update t_sec_usergroup set fseted_usrsycrule = ? where fid = ? ", paramList);
		CacheMrg.clearDataEntityCache("bos_usrgrp");
	}

	/**
	 * Only the exact string "1" turns auto-creation on; a missing key or map gives false, and a
	 * non-String value throws ClassCastException.
	 */
	private boolean checkAutoCreateRule(PermOperationReq req) {
		Map<String, Object> customParamMap = req.getCustomParamMap();
		Object autocreateObj = null == customParamMap ? null : customParamMap.get("autocreate");
		if (null == autocreateObj) {
			return false;
		}
		String autocreate = (String) autocreateObj;
		if (!Objects.equals("1", autocreate)) {
			return false;
		}
		return true;
	}

	/**
	 * For each cached rule, takes the base-data type from its entry and requires a name property
	 * on it. It then finds groups of the same standard still flagged "0" and matches their names
	 * against base-data records of that type. Each match gets a clone of the rule referencing the
	 * record id. New rules are saved in one call and their groups flagged "1"; problems are
	 * reported through tipList rather than thrown.
	 */
	private void autoCreateSyncRule(Map<Long, DynamicObject> ruleIdDynMap, List<String> tipList) {
		if (null == ruleIdDynMap || ruleIdDynMap.isEmpty()) {
			return;
		}
		List<DynamicObject> addSyncRules = new ArrayList<>(10);
		Set<Long> usrGrpIdSet = new HashSet<>(8);

		// Standard ids are gathered first so their numbers are fetched in one query for the tip
		// messages.
		Set<Long> stdIdSet = ruleIdDynMap.values().stream().map(dyn -> dyn.getLong("usergroup.usrgrpstd.id"))
				.collect(Collectors.toSet());
		Map<Long, String> stdIdNumberMap = getStdIdNumberMap(stdIdSet);
		for (Map.Entry<Long, DynamicObject> ruleIdDyn : ruleIdDynMap.entrySet()) {
			Long ruleId = ruleIdDyn.getKey();
			DynamicObject ruleDyn = ruleIdDyn.getValue();
			if (null == ruleId || Objects.equals(0L, ruleId) || null == ruleDyn) {
				continue;
			}
			String grpRefBdType = ruleDyn.getString("entryentity.d_grprefbdtype");
			if (StringUtils.isEmpty(grpRefBdType)) {
				continue;
			}
			// 判断名称字段是否存在
			MainEntityType entityType = FormHelper.getMainEntityType(grpRefBdType);
			// An unresolvable type is skipped without a tip.
			if (null == entityType) {
				continue;
			}
			DynamicProperty nameProp = entityType.getProperty("name");
			if (null == nameProp) {
				// Without a name property the type cannot be matched by name, so a tip is added
				// and the rule is skipped.
				tipList.add(ResManager.getKDString("UsrGrpRuleService_0",
						"bos-mservice-permission", new Object[] { grpRefBdType}));
				continue;
			}
			// 过滤出还没有执行规则的用户组(根据上面标准用户组ID过滤)
			Long stdId = ruleDyn.getLong("usergroup.usrgrpstd.id");
			Set<UsrGrp> noRuleGrpSet = getNoRuleGrpSet(stdId);
			if (null == noRuleGrpSet || noRuleGrpSet.isEmpty()) {
				continue;
			}
			Set<String> noRuleGrpNameSet = noRuleGrpSet.stream().map(UsrGrp::getUserGroupName)
					.collect(Collectors.toSet());
			if (null == noRuleGrpNameSet || noRuleGrpNameSet.isEmpty()) {
				continue;
			}
			// 批量查询，根据没有规则的名称去引用数据中查找对应name的id
			Map<String, Object> noRuleGrpNameBdIdMap = getNoRuleGrpNameBdIdMap(tipList, grpRefBdType, noRuleGrpNameSet, stdIdNumberMap, stdId);
			if (null == noRuleGrpNameBdIdMap || noRuleGrpNameBdIdMap.isEmpty()) {
				continue;
			}
			for (UsrGrp usrGrp : noRuleGrpSet) {
				String groupName = usrGrp.getUserGroupName();
				// Matching is by exact name. For example, group "Sales" and a base-data record
				// named "Sales" with id 100 produce a new rule whose reference value is "100".
				Object id = noRuleGrpNameBdIdMap.get(groupName);
				if (id != null && !usrGrpIdSet.contains(usrGrp.getUserGroupId())) {
					Long groupId = usrGrp.getUserGroupId();
					usrGrpIdSet.add(groupId);
					DynamicObject currentSyncRule = wrapNewSyncRule(ruleDyn, groupId, String.valueOf(id));
					addSyncRules.add(currentSyncRule);
				}
			}
		}
		if (!CollectionUtils.isEmpty(addSyncRules)) {
			// Nothing is saved when no group matched.
			SaveServiceHelper.save(addSyncRules.toArray(new DynamicObject[0]));
		}
		if (!CollectionUtils.isEmpty(usrGrpIdSet)) {
			updateGrpSetRule(usrGrpIdSet, "1");
		}

	}

	/**
	 * Builds an unsaved rule for another group by copying the source rule's fields. The single
	 * entry takes the field key and type from the source row but uses the given reference value.
	 */
	private DynamicObject wrapNewSyncRule(DynamicObject ruleDyn, Long usrGrpId, String grprefvalue) {
		DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("perm_usrgrpsync_rule");
		dyn.set("usergroup_id", usrGrpId);
		dyn.set("source_entity_id", ruleDyn.getString("source_entity_id"));
		dyn.set("userfieldkey", ruleDyn.getString("userfieldkey"));
		// The boolean is stored as "1" or "0".
		dyn.set("iscomplexrule", ruleDyn.getBoolean("iscomplexrule") ? "1" : "0");
		dyn.set("oper", ruleDyn.getString("oper"));
		dyn.set("ruleconftype", ruleDyn.getString("ruleconftype"));

		DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
		DynamicObjectType entryentityDot = entryentity.getDynamicObjectType();
		// The entry row is created from the collection's own type so it fits the entry schema.
		DynamicObject entityDyn = new DynamicObject(entryentityDot);
		entityDyn.set("d_grpreffieldkey", ruleDyn.getString("entryentity.d_grpreffieldkey"));
		entityDyn.set("d_grprefbdtype", ruleDyn.getString("entryentity.d_grprefbdtype"));
		entityDyn.set("d_grprefvalue", grprefvalue);
		entryentity.add(entityDyn);

		return dyn;
	}

	private static Map<String, Object> getNoRuleGrpNameBdIdMap(List<String> tipList, String grpRefBdType,
			Set<String> noRuleGrpNameSet, Map<Long, String> stdIdNumberMap, Long stdId) {
		// Base-data records with duplicate names collapse to one entry, and the id read last wins.
		DynamicObjectCollection values = QueryServiceHelper.query(grpRefBdType, "id,name",
				new QFilter[] { new QFilter("name", "in", noRuleGrpNameSet) });
		if (null != values && !values.isEmpty()) {
			Map<String, Object> valueMap = new HashMap<>(values.size());
			for (DynamicObject value : values) {
				Object id = value.get("id");
				String name = value.getString("name");
				valueMap.put(name, id);
			}
			return valueMap;
		} else {
			// When no record matches, a tip naming the standard's number and the type is added and
			// null is returned; the number may be null if the standard was not found.
			tipList.add(ResManager.getKDString("UsrGrpRuleService_1",
					"bos-mservice-permission", new Object[] { stdIdNumberMap.get(stdId), grpRefBdType }));
		}
		return null;
	}

	private static Set<UsrGrp> getNoRuleGrpSet(Long stdId) {
		// Only groups still flagged "0" within the given standard are candidates.
		DynamicObjectCollection notSetRuleGrpDoc = QueryServiceHelper.query("bos_usrgrp", "id,name,usrgrpstd",
				new QFilter[] { new QFilter("seted_usrsycrule", "=", "0"), new QFilter("usrgrpstd", "=", stdId) });
		if (null != notSetRuleGrpDoc && !notSetRuleGrpDoc.isEmpty()) {
			Set<UsrGrp> result = new HashSet<>(8);
			for (DynamicObject dyn : notSetRuleGrpDoc) {
				String usrGrpName = dyn.getString("name");
				// Groups with blank names are dropped because matching is done by name.
				if (StringUtils.isEmpty(usrGrpName)) {
					continue;
				}
				UsrGrp usrGrp = new UsrGrp();
				usrGrp.setUserGroupId(dyn.getLong("id"));
				usrGrp.setUserGroupName(usrGrpName);
				result.add(usrGrp);
			}
			return result;
		}
		// Returns null rather than an empty set when no group qualifies.
		return null;
	}

	private static Map<Long, String> getStdIdNumberMap(Set<Long> stdIdSet) {
		Map<Long, String> stdIdNumberMap = new HashMap<>(8);
		DynamicObjectCollection query = QueryServiceHelper.query("perm_usergroupstandard", "id, number",
				new QFilter[] { new QFilter("id", "in", stdIdSet) });
		for (DynamicObject dyn : query) {
			stdIdNumberMap.put(dyn.getLong("id"), dyn.getString("number"));
		}
		return stdIdNumberMap;
	}

	@Override
	public PermResult afterDel(PermOperationReq req) {
		try {
			Set<String> mainIdSet = req.getMainIdSet();
			if (null != mainIdSet && !mainIdSet.isEmpty()) {
				Map<String, Object> customParamMap = req.getCustomParamMap();
				Object preGrpSourceEntOperMapObj = null == customParamMap ? null
						: customParamMap.get("preGrpSourceEntOperMap");
				if (null == preGrpSourceEntOperMapObj) {
					return PermResult.ok();
				}

				Map<String, String[]> preGrpSourceEntOperMap = null;
				String preGrpSourceEntOperMapStr = (String) preGrpSourceEntOperMapObj;
				if (StringUtils.isEmpty(preGrpSourceEntOperMapStr)) {
					return PermResult.ok();
				} else {
					String uncompress = StrUtil.uncompress(preGrpSourceEntOperMapStr);
					preGrpSourceEntOperMap = new ObjectMapper().readValue(uncompress,
							new TypeReference<Map<String, String[]>>() {
							});
				}

				if (null == preGrpSourceEntOperMap) {
					return PermResult.ok();
				}

				// Snapshot keys must be numeric group ids; otherwise Long.valueOf throws and the
				// error surfaces as KDBizException.
				Set<Long> usrGrpIdSet = new HashSet<>(preGrpSourceEntOperMap.keySet()).stream().map(Long::valueOf)
						.collect(Collectors.toSet());
				if (null != usrGrpIdSet && !usrGrpIdSet.isEmpty()) {
					List<Object[]> paramList = usrGrpIdSet.stream().map(x -> new Object[] { x }).collect(Collectors.toList());
					// Relation rows are removed per group, then the flag is reset to "0", which
					// makes these groups candidates for auto-creation again.
					DB.executeBatch(DBRoute.basedata, "delete from t_perm_usrgrprel_ruleent where fusrgrpid =? ", paramList);

					updateGrpSetRule(usrGrpIdSet, "0");
				}
				// The whole snapshot is handed over so event data is removed for every group it
				// lists.
				EventCenterService.deleteUsrGrpEventData(preGrpSourceEntOperMap);
			}
			super.afterDelExt(req);
		} catch (Exception e) {
			log.warn("UsrGrpRuleService.afterDel error.", e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok();
	}

}
