package kd.bos.permission.cache.util;

import java.util.HashSet;
import java.util.Set;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

    // step 4: user groups

    /**
     * a 中不在 b 里的元素，保持 a 的顺序，a、b 不变
     */
    public static <T> List<T> removeAll(List<T> a, List<T> b) {
        List<T> result = new ArrayList<>(a == null ? List.of() : a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    public static <T> Set<T> newHashSet(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    /**
     * 把列表按顺序平均分成 n 份，前面的份数多一个元素
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int quotient = size / n;
        int remainder = size % n;
        int from = 0;
        for (int i = 0; i < n; i++) {
            int to = from + quotient + (i < remainder ? 1 : 0);
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }
}
