/*
 * Risk levels of an SoD rule; each lowercase value is also the report's count field for that
 * level.
 */
package kd.bos.permission.api.sod;

/**
 * SoD规则风险等级：值既是规则的risk，也是扫描报告中该等级的计数字段
 */
public enum PermSodRiskType {

    HIGH("high"),
    MIDDLE("middle"),
    LOW("low");

    private final String value;

    PermSodRiskType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
