/*
 * Stand-in for the host platform: a callback that takes any arguments and returns a result.
 */
package kd.bos.base.utils;

@FunctionalInterface
public interface IBaseCallbackHandler {

    Object handle(Object... params);
}
