package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 权限公共工具
 */
public class PermCommonUtil {

    // step 4: user groups

    /** 系统参数：是否启用权限日志 */
    private static final String PARAM_ENABLE_PERM_LOG = "enablepermlog";

    /**
     * 是否启用了权限日志（系统参数 enablepermlog）
     */
    public static boolean isEnablePermLog() {
        Map<String, Object> params = BaseAppParameterServiceHelper.getParameterFromCache();
        return Boolean.TRUE.equals(params.get(PARAM_ENABLE_PERM_LOG));
    }

    /**
     * <pre>
     * 由过滤表格的 JSON 构建实体的过滤条件。
     * JSON 形如 {"filterRow":[{"fieldName":"org.id","compareType":"in","value":[{"value":"1"}],"logic":"and"}]}，
     * 各行依次以上一行的 logic（and / or）连接；字段须为实体的属性，比较符为 QFilter 支持的比较符。
     * </pre>
     */
    public static QFilter getQFilterFromFilterGridJsonStr(MainEntityType entityType, String filterGridJson) {
        JSONObject condition = JSON.parseObject(filterGridJson);
        JSONArray rows = null == condition ? null : condition.getJSONArray("filterRow");
        if (null == rows || rows.isEmpty()) {
            return null;
        }
        QFilter result = null;
        String logic = "and";
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            String fieldName = row.getString("fieldName");
            String property = StringUtils.isEmpty(fieldName) ? "" : fieldName.split("\\.")[0];
            if (!"id".equals(property) && null == entityType.getProperty(property)) {
                throw new KDBizException(String.format("字段“%s”不存在。", fieldName));
            }
            String compareType = row.getString("compareType");
            if (StringUtils.isEmpty(compareType)) {
                throw new KDBizException(String.format("字段“%s”的比较符为空。", fieldName));
            }
            JSONArray values = row.getJSONArray("value");
            List<Object> valueList = new ArrayList<>(null == values ? 0 : values.size());
            if (null != values) {
                for (int j = 0; j < values.size(); j++) {
                    Object value = values.get(j);
                    valueList.add(value instanceof JSONObject ? ((JSONObject) value).get("value") : value);
                }
            }
            boolean multi = compareType.trim().toLowerCase().endsWith("in");
            QFilter one = new QFilter(fieldName, compareType.trim().toLowerCase(),
                    multi ? valueList : (valueList.isEmpty() ? null : valueList.get(0)));
            if (null == result) {
                result = one;
            } else if ("or".equalsIgnoreCase(logic)) {
                result.or(one);
            } else {
                result.and(one);
            }
            logic = row.getString("logic");
        }
        return result;
    }

    /**
     * 已打开的页面激活到前台
     */
    public static void redirectToExistedPage(String pageId, IFormView view) {
        IFormView existedView = view.getViewNoPlugin(pageId);
        existedView.activate();
        view.sendFormAction(existedView);
    }
}
