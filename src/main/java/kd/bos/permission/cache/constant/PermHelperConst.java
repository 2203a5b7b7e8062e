package kd.bos.permission.cache.constant;

/**
 * 权限常量
 */
public class PermHelperConst {

}
