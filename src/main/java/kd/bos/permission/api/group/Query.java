package kd.bos.permission.api.group;

/**
 * Validation group of read requests.
 */
public interface Query {
}
