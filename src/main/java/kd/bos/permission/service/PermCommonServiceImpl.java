/*
 * Exposes common permission operations through PermCommonService by handing each call to a static
 * helper. User app-entity permission items come from UserMenuService, and handover filter
 * rewriting comes from UserHandOverService. Custom compare types are added by both DrHelper and
 * UserHandOverService.
 */
package kd.bos.permission.service;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.common.service.PermCommonService;
import kd.bos.permission.service.user.UserHandOverService;
import kd.bos.permission.service.user.UserMenuService;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermCommonServiceImpl implements PermCommonService {
	
	@Override
	public Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, 
			boolean isSingleBizRole) {
		return UserMenuService.getUserAppEntPermItemStrSet(userId, isSingleBizRole);
	}
	
	@Override
	public FilterCondition replaceUserHandOver(Long userId, FilterCondition fc, boolean ruleSave) {
		return UserHandOverService.replaceUserHandOver(userId, fc, ruleSave);
	}

	@Override
	public void addCustomCompareType(FilterGrid filterGrid, GetFilterFieldsParameter filterFieldsParameter) {
		// Both helpers act on the same grid and parameter, with DrHelper applied first and the
		// handover service second.
		DrHelper.addCustomCompareType(filterGrid, filterFieldsParameter);
		UserHandOverService.addCustomCompareType(filterGrid, filterFieldsParameter);
	}

}
