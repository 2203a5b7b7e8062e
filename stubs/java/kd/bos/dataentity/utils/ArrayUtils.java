/* Stand-in for the host platform: array helpers. */
package kd.bos.dataentity.utils;

public class ArrayUtils {

    @SafeVarargs
    public static <T> T[] toArray(T... items) {
        return items;
    }
}
