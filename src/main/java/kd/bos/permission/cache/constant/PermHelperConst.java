package kd.bos.permission.cache.constant;



/**
 * 权限常量
 */
public class PermHelperConst {

    /** 每条 sql 插入的数据量 */
    public static final int SQL_INSERT_BATCH_NUM_5000 = 5000;

    /** 默认分类（未分类）用户组分类ID */
    public static final Long NOTCLASSIFY_STDID = 1404221671421785088L;

    /** 普通用户组的用户组类型ID */
    public static final Long NORMAL_USERGROUPTYPE_ID = 1L;

    /**
     * 超级管理员管理策略（预置管理方案）ID
     */
    public static final Long SUPERADMIN_STRATEGY_ID = 1L;

    /** 每个 IN 条件的角色数 */
    public static final int CONST_200 = 200;

    /** 每条权限日志的最大条数 */
    public static final int CONST_10000 = 10000;
}
