package kd.bos.permission.cache.helper;

import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.form.control.FilterGrid;

/**
 * 数据规则帮助类
 */
public class DrHelper {

    /**
     * 数据规则过滤表格的自定义比较符。
     * 本模块定义的自定义比较符只有交接比较符（由 UserHandOverService 添加），这里不另加比较符
     */
    public static void addCustomCompareType(FilterGrid filterGrid, GetFilterFieldsParameter filterFieldsParameter) {
    }
}
