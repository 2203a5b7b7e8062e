package kd.bos.permission.sod;

/**
 * 职责分离（SOD）工具
 */
public class SODUtils {

}
