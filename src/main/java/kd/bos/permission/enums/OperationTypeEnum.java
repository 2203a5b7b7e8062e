package kd.bos.permission.enums;

/**
 * 导入行的操作类型
 */
public enum OperationTypeEnum {
    /** 新增 */
    ADD
}
