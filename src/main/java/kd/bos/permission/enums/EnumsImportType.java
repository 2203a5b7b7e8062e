package kd.bos.permission.enums;

/**
 * 导入类型
 */
public enum EnumsImportType {
    /** 新增 */
    NEW
}
