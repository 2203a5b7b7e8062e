/*
 * Set and list helpers that build new collections instead of changing their inputs, plus splitting
 * a list into near-equal parts and turning rows of lists into arrays.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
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
        // The input is copied, so neither argument changes; a null a gives an empty result, and a
        // null b removes nothing.
        Set<T> result = new HashSet<>(a == null ? Set.of() : a);
        if (b != null) {
            result.removeAll(b);
        }
        return result;
    }

    /**
     * 把 source 平均分成 n 份（前面的份多一个），n 不大于 0 时为一份
     */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        // Example: 7 items with n = 3 gives size 2 and remainder 1, so the parts hold 3, 2 and 2
        // items; with n above the item count, the later parts are empty lists.
        int parts = Math.max(n, 1);
        List<List<T>> result = new ArrayList<>(parts);
        int size = source.size() / parts;
        int remainder = source.size() % parts;
        int from = 0;
        for (int i = 0; i < parts; i++) {
            int to = from + size + (i < remainder ? 1 : 0);
            // Each part is copied out of the subList view, so later changes to source do not reach
            // the result.
            result.add(new ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    /**
     * 每行的列表转成数组
     */
    public static List<Object[]> listListObj2ListObjArr(List<List<Object>> list) {
        List<Object[]> result = new ArrayList<>(list.size());
        for (List<Object> one : list) {
            // A null row becomes an empty array, so the result keeps one entry per input row.
            result.add(null == one ? new Object[0] : one.toArray());
        }
        return result;
    }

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

    /**
     * Duplicate items collapse into one entry.
     */
    public static <T> Set<T> newHashSet(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

}
