package kd.bos.permission.cache.constant;

/**
 * 权限常量
 */
public class PermHelperConst {

    // step 5: batch sizes
    /** 每个 IN 条件的角色数 */
    public static final int CONST_200 = 200;
    /** 每条权限日志的最大条数 */
    public static final int CONST_10000 = 10000;

    // step 7: direct permissions
    /** Rows per batch of a batch insert. */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
