package kd.bos.permission.api.group;

/**
 * Validation group of write requests.
 */
public interface Update {
}
