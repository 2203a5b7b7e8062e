/*
 * Serves operation-rule lookups. getOperationRule checks the caller's permission, then checks that
 * the request's identifiers come in consistent pairs. It then fetches the matching rules through
 * OperationRuleHelper and wraps them in a response.
 */
package kd.bos.permission.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.cache.helper.OperationRuleHelper;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.permission.model.perm.resp.GetOperationRuleResp;
import kd.bos.util.StringUtils;

public class OperationRuleService  extends CommonService{


	public GetOperationRuleResp getOperationRule(OperationRuleReq req){
		// The permission check comes before both validation and the query.
		super.checkPerm("perm_operationruleassign", "47150e89000000ac", req);
		validateReq(req);
		List<OperationRule> operationRules = OperationRuleHelper.getOperationRule(req);
		return new GetOperationRuleResp(operationRules);
	}

	/**
	 * Rules enforced: appId and entityNum must both be set or both be empty, and an operation key
	 * requires an operation type. For example, appId set with an empty entityNum fails at the
	 * first check, while opType set with no opKey passes.
	 */
	private void validateReq(OperationRuleReq req){
		String appId = req.getAppId();
		String entityNum = req.getEntityNum();
		String opType = req.getOperationType();
		String opKey = req.getOperationKey();
		if(!StringUtils.isEmpty(appId) && StringUtils.isEmpty(entityNum)){
			throw new RuntimeException(ResManager.loadKDString("请填写表单标识。","OperationRuleService_0","bos-mservice-permission",new Object[]{}));
		}
		if(StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)){
			throw new RuntimeException(ResManager.loadKDString("请填写应用id。","OperationRuleService_1","bos-mservice-permission",new Object[]{}));
		}
		if(StringUtils.isEmpty(opType) && !StringUtils.isEmpty(opKey)){
			throw new RuntimeException(ResManager.loadKDString("请填写操作类型。","OperationRuleService_3","bos-mservice-permission",new Object[]{}));
		}

	}

}
