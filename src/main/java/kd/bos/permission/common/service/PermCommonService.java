package kd.bos.permission.common.service;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;

/**
 * 权限公共服务
 */
public interface PermCommonService {

    /**
     * 用户在各应用、实体上的权限项
     */
    Map<String, Set<String>> getUserAppEntPermItemStrSet(Long userId, boolean isSingleBizRole);

    /**
     * 把过滤条件中的交接比较符替换为用户 id 的 IN / NOT IN
     */
    FilterCondition replaceUserHandOver(Long userId, FilterCondition fc, boolean ruleSave);

    /**
     * 为过滤表格添加自定义比较符
     */
    void addCustomCompareType(FilterGrid filterGrid, GetFilterFieldsParameter filterFieldsParameter);
}
