package kd.bos.permission.enums;

/**
 * Kind of change a permission log line records.
 */
public enum EnumsDataChangeType {
    ADD, DEL, UPDATE;
}
