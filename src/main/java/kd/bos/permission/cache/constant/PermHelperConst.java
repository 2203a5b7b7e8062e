package kd.bos.permission.cache.constant;

/**
 * 权限常量
 */
public class PermHelperConst {


    // step 9: upgrade scripts
    /** 每条 sql 插入的数据量 */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;
}
