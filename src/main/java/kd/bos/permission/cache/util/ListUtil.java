package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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

    // step 5: averageAssign

    /**
     * 把 source 按顺序分成 n 份，各份条数相差不超过 1
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new ArrayList<>(n);
        int size = source.size();
        int start = 0;
        for (int i = 0; i < n; i++) {
            int count = size / n + (i < size % n ? 1 : 0);
            result.add(new ArrayList<>(source.subList(start, start + count)));
            start += count;
        }
        return result;
    }
}
