package kd.bos.permission.cache.util;

import java.util.HashSet;
import java.util.Set;

/**
 * 集合工具
 */
public class ListUtil {

    /**
     * a 中不在 b 里的元素，a、b 不变
     */
    public static <T> Set<T> removeAll(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<>(a == null ? Set.of() : a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }
}
