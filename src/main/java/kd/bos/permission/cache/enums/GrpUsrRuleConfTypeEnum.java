/*
 * Maps the two ways a user-sync rule names its user field to their stored codes, read through
 * getType.
 */
package kd.bos.permission.cache.enums;

/**
 * 用户同步规则中用户字段的配置方式：用户字段，或“分录.字段”的自定义字段
 */
public enum GrpUsrRuleConfTypeEnum {
    /** 用户字段 */
    USER("1"),
    /** 自定义（分录.字段） */
    CUSTOM("2");

    private final String type;

    GrpUsrRuleConfTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
