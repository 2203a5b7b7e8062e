/*
 * Reports a user's segregation-of-duties risk when a main permission item and a mutually exclusive
 * item are granted on matching dimensions. Matching means the same dimension id, or one dimension
 * including the other as a subordinate. addDimension must run first: it queues organisation ids
 * that include subordinates, and check loads their subordinate lists into a cache that persists
 * across calls. Each hit becomes a new BOS_USER risk, built from the user risk and the matched
 * dimension, and goes to the reporter; dimensions the user has disabled for either item are
 * skipped.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 职责分离冲突关系检测-业务对象用户权限检测器<br>
 *
 */
public class PermSodPermItemUserChecker extends AbstractPermSodConsumer {

	/**
	 * Carries the current rule, whose id is stamped on every reported risk, and supplies the
	 * reporter.
	 */
	private PermSodPermItem basePermItem;
	// 待获取用户子项的授权组织
	private List<Long> orgIds = new ArrayList<>(1024);
	// 已获取用户子项的授权组织(不含根节点)
	private Map<Long, List<Long>> subOrgWithoutRootMap = new HashMap<>(1024);
	// 维度禁用的用户权限项信息
	private Map<Object/* userId */, Map<Object/* permItemId */, PermSodSet>> disableUserItemDimMap;

	public PermSodPermItemUserChecker(PermSodPermItem basePermItem, Map<Object, Map<Object, PermSodSet>> disableUserItemDimMap) {
		this.basePermItem = basePermItem;
		this.reporter = basePermItem.getReporter();
		this.disableUserItemDimMap = disableUserItemDimMap;
	}

	protected boolean check(PermSodRisk userPermRisk, PermSodSet mainDims, PermSodSet mutexDims) {
		// 维度为空不做检测
		if (PermSodSet.isEmpty(mainDims) || PermSodSet.isEmpty(mutexDims)) {
			return false;
		}
		if (CollectionUtils.isEmpty(userPermRisk.getSourceTypes())) {
			return false;
		}

		// Loads subordinates for organisations queued since the last call, so isIncludeDimension
		// below can answer from the cache.
		getSubordinateOrg();
		boolean added = mainDims.forEach(mainParams -> {
			PermSodDimension mainDim = (PermSodDimension) mainParams[0];
			// 属性禁用的维度不做检测
			if (isUserPermDisabled(userPermRisk.getRiskDataId(), userPermRisk.getMainItemId(), mainDim)) {
				return false;
			}
			return mutexDims.forEach(mutexParams -> {
				PermSodDimension mutexDim = (PermSodDimension) mutexParams[0];
				// 两个维度类型不同，不进行分析
				if (!Objects.equals(mainDim.getDimType(), mutexDim.getDimType())) {
					return false;
				}
				// 属性禁用的维度不做检测
				if (isUserPermDisabled(userPermRisk.getRiskDataId(), userPermRisk.getMutexItemId(), mutexDim)) {
					return false;
				}
				// 维度相等
				if (Objects.equals(mainDim.getDimId(), mutexDim.getDimId())) {
					// On equal ids the mutex dimension is reported; here it has the same id as the
					// main one.
					addUserPermRisk(userPermRisk, mutexDim);
					return true;
				}
				// 主权限维度包含互斥权限维度
				if (checkUserPermDimension(userPermRisk, mainDim, mutexDim)) {
					return true;
				}
				// 互斥权限维度包含主权限维度
				if (checkUserPermDimension(userPermRisk, mutexDim, mainDim)) {
					return true;
				}
				return false;
			});
		});
		return added;
	}

	/**
	 * 判断维度是否在用户的权限项禁用维度中<br>
	 * 禁用的维度相同或该被禁用的维度被使用的维度包含时,被禁用的权限维度不做分析
	 * 
	 * @param userId     用户主键
	 * @param permItemId 权限项Id
	 * @param permDim    权限维度
	 */
	private boolean isUserPermDisabled(Object userId, Object permItemId, PermSodDimension permDim) {
		// 该用户不存在禁用的权限项
		Map<Object/* permItemId */, PermSodSet> permSodSetMap = disableUserItemDimMap.get(userId);
		if (permSodSetMap == null) {
			return false;
		}
		// 该权限项不存在禁用的维度
		PermSodSet permSodSet = permSodSetMap.get(permItemId);
		if (permSodSet == null) {
			return false;
		}
		// A dimension counts as disabled when it equals a disabled one or lies under a disabled
		// dimension that includes subordinates.
		return permSodSet.forEach(true, params -> {
			PermSodDimension disabledDim = (PermSodDimension) params[0];

			if (Objects.equals(disabledDim, permDim)) {
				return true;
			}

			// 与被禁用维度不相等，若禁用维度包含权限维度，视为禁用
			if (isIncludeDimension(disabledDim, permDim)) {
				return true;
			}
			return false;
		});
	}

	/**
	 * 检查用户权限维度
	 */
	private boolean checkUserPermDimension(PermSodRisk userPermRisk, PermSodDimension fromDim, PermSodDimension toDim) {
		boolean includeSub = isIncludeDimension(fromDim, toDim);
		if (includeSub) {
			addUserPermRisk(userPermRisk, toDim);
		}
		return includeSub;
	}

	/**
	 * 维度和维度是否包含
	 * 
	 * @param fromDim 起始维度
	 * @param toDim   目标维度
	 */
	private boolean isIncludeDimension(PermSodDimension fromDim, PermSodDimension toDim) {
		// Containment needs fromDim to include subordinates and both dimensions to share a type;
		// otherwise the result is false even for related ids.
		if (!fromDim.isIncludeSub()) {
			return false;
		}
		if (!Objects.equals(fromDim.getDimType(), toDim.getDimType())) {
			return false;
		}
		// 根节点包含全部维度
		if (Objects.equals(getRootOrgId(), fromDim.getDimId())) {
			return true;
		}

		// 已获取用户子项的组织（不含根节点）中包含权限维度返回true
		List<Long> subDimIds = this.subOrgWithoutRootMap.get(fromDim.getDimId());
		if (subDimIds != null && subDimIds.contains(toDim.getDimId())) {
			return true;
		}
		return false;
	}

	/**
	 * 将权限项添加用户存在的风险<br>
	 * 
	 * @param userPermRisk 权限项
	 * @param dimension    维度
	 */
	private boolean addUserPermRisk(PermSodRisk userPermRisk, PermSodDimension dimension) {
		// The new risk always has the user as risk data and BOS_USER as source type; the incoming
		// risk's source types are copied alongside.
		PermSodRisk riskItem = new PermSodRisk(basePermItem.getCurrentRule().getId(), PermSodSourceType.BOS_USER.getValue(), userPermRisk.getRiskDataId(), null, null);
		riskItem.getSourceTypes().addAll(userPermRisk.getSourceTypes());
		riskItem.setMainItemId(userPermRisk.getMainItemId());
		riskItem.setMutexItemId(userPermRisk.getMutexItemId());
		riskItem.setCtrlType(dimension.getDimType());
		riskItem.setCtrlObjectId(dimension.getDimId());
		// Callers ignore this result; check's outcome comes from the equality and containment
		// tests instead.
		return reporter.add(riskItem);
	}

	/**
	 * 新增分析维度
	 * 
	 * @param permSodSet 分析维度
	 * @param dim        分析维度
	 */
	protected boolean addDimension(PermSodSet permSodSet, PermSodDimension dim) {
		// 组织需要获取子项组织
		if (dim.isIncludeSub() && "bos_org".equals(dim.getDimType())) {
			// Only bos_org dimensions that include subordinates need a hierarchy lookup; a
			// repeated id is queued again.
			this.orgIds.add(dim.getDimId());
		}
		return permSodSet.add(dim);
	}

	private void getSubordinateOrg() {
		// Organisations already cached are dropped from the queue so each is fetched at most once.
		if (!subOrgWithoutRootMap.isEmpty()) {
			orgIds.removeAll(subOrgWithoutRootMap.keySet());
		}
		if (!orgIds.isEmpty()) {
			// The root is handled by a direct comparison in isIncludeDimension, so it is not
			// fetched.
			orgIds.remove(getRootOrgId());
		}

		if (!orgIds.isEmpty()) {
			// The queue is not cleared afterwards; entries fetched here are pruned by the
			// removeAll above on the next call.
			subOrgWithoutRootMap.putAll(OrgUnitServiceHelper.getAllSubordinateOrgMap(15L, orgIds, false));
		}
	}
}
