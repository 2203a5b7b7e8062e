/*
 * Stand-in for the host platform: the kinds of task run on the permission thread pool.
 */
package kd.bos.base.common.thread;

public enum PermTaskType {
    PERM_GETCOMMROLEIDSBYUSERID,
    PERM_GETEXISTUSERIDANDUSERGROUPRELOBJS,
    PERM_OTHER_ENV_LICENSE_SCHEME_RESET,
    PERM_SOD
}
