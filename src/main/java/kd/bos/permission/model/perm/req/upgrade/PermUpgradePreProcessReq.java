/*
 * Serializable request pairing an upgrade type with a map from parameter name to value.
 */
package kd.bos.permission.model.perm.req.upgrade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.enums.EnumsPermUpgradeType;

/**
 * 权限升级预处理的请求：升级类型与参数
 */
public class PermUpgradePreProcessReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private EnumsPermUpgradeType enumsPermUpgradeType;

    /**
     * Starts as an empty map so callers can put entries without a null check, unless setParamMap
     * later replaces it, possibly with null.
     */
    private Map<String, Object> paramMap = new HashMap<>(2);

    /**
     * 未给出或未识别的类型为非法类型
     */
    public EnumsPermUpgradeType getEnumsPermUpgradeType() {
        // The field itself stays null, so the ILLEGAL substitution happens on each read and is
        // never stored or serialized.
        return null == enumsPermUpgradeType ? EnumsPermUpgradeType.ILLEGAL : enumsPermUpgradeType;
    }

    public void setEnumsPermUpgradeType(EnumsPermUpgradeType enumsPermUpgradeType) {
        this.enumsPermUpgradeType = enumsPermUpgradeType;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
