package kd.bos.permission.enums;

/**
 * 分配模式：增量分配、取消分配、覆盖分配
 */
public enum AssignModEnum {
    /** 增量分配 */
    ASSIGNMODE_INCREMENT,
    /** 取消分配 */
    ASSIGNMODE_CANCEL,
    /** 覆盖分配 */
    ASSIGNMODE_REPLACE
}
