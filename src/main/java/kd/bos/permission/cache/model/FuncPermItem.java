package kd.bos.permission.cache.model;

/**
 * Function permission item of an entity (kept for old callers of the deprecated item list).
 */
public class FuncPermItem {
}
