/*
 * Scan run states, each mapped to the single-digit text stored in the report's runstatus field.
 */
package kd.bos.permission.api.sod;

/**
 * SoD扫描运行状态（扫描报告runstatus的值）
 */
public enum PermSodRunStatus {

    RUNNING("0"),
    FINISHED("1"),
    STOP("2"),
    EXCEPTION("3"),
    ABORT("4");

    private final String value;

    PermSodRunStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
