package kd.bos.permission.cache.constant;

/**
 * 权限常量
 */
public class PermHelperConst {

    // step 8: segregation-of-duties scans

    /**
     * 超级管理员管理策略（预置管理方案）ID
     */
    public static final Long SUPERADMIN_STRATEGY_ID = 1L;
}
