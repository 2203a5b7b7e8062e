/*
 * Generic request for the check run before imported rows are saved, typed by the row bean class.
 * It carries the rows to check, an optional map of parameters fetched in advance, a fail-fast
 * switch and the import type, all through plain accessors.
 */
package kd.bos.permission.model.perm.req.bat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.permission.enums.EnumsImportType;

/**
 * 导入保存前校验的请求：待校验的行、预取的校验参数、是否快速失败、导入类型
 */
public class PermBeforeSaveCheckReq<T> implements Serializable {

    /**
     * The class is Serializable, but serializing an instance succeeds only if the row type T and
     * the map values are serializable too.
     */
    private static final long serialVersionUID = 1L;

    /** 待校验的行 */
    private List<T> needCheckBeanList;
    /** 调用方预取的校验参数，缺少时逐行查询 */
    private Map<String, Object> checkNeedParamMap;
    /** 快速失败：遇到首个校验失败即结束 */
    private boolean failFast;
    /** 导入类型 */
    private EnumsImportType enumsImportType;

    public List<T> getNeedCheckBeanList() {
        return needCheckBeanList;
    }

    public void setNeedCheckBeanList(List<T> needCheckBeanList) {
        this.needCheckBeanList = needCheckBeanList;
    }

    public Map<String, Object> getCheckNeedParamMap() {
        return checkNeedParamMap;
    }

    public void setCheckNeedParamMap(Map<String, Object> checkNeedParamMap) {
        this.checkNeedParamMap = checkNeedParamMap;
    }

    public boolean isFailFast() {
        return failFast;
    }

    public void setFailFast(boolean failFast) {
        this.failFast = failFast;
    }

    public EnumsImportType getEnumsImportType() {
        return enumsImportType;
    }

    public void setEnumsImportType(EnumsImportType enumsImportType) {
        this.enumsImportType = enumsImportType;
    }
}
