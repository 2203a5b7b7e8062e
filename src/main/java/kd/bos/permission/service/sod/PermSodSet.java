/*
 * Keeps SoD dimensions in a hash map keyed by the dimension, with its include-sub flag as the
 * value, so equal dimensions are stored only once. Callers add dimensions, then walk them with a
 * callback that reports whether any visit matched.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.IBaseCallbackHandler;

/**
 * 维度容器<br>
 * 1. 相同维度只会保存一次<br>
 * 2. 重复添加时只要有一个包含子节点就按包含子节点计算
 *
 */
public class PermSodSet {
    private Map<PermSodDimension, Boolean> dimMap = new HashMap<>(1024);

    /**
     * 向容器中添加一个维度
     *
     * @param dim 维度
     * @return true=新增维度,false=维度为空或已存在
     */
    public boolean add(PermSodDimension dim) {
        if (dim == null) {
            return false;
        }
        // put both inserts the dimension and returns any earlier entry, so a non-null old value
        // means an equal dimension was already present.
        Boolean oldInclude = dimMap.put(dim, dim.isIncludeSub());
        if (oldInclude != null) {
            // Example: a dimension is first added with includeSub true, then an equal one is added
            // with false; the second call returns false and sets includeSub true on the dimension
            // that was passed in.
            if (oldInclude) {
                // 只要维度中有一个包含子节点就按包含子节点计算
                dim.setIncludeSub(true);
            }
            dimMap.remove(dim);
            dimMap.put(dim, dim.isIncludeSub());
            return false;
        }
        return true;
    }

    /**
     * 遍历容器中所有维度，只要有一个回调返回true就是true
     *
     * @param handler 维度回调
     */
    public boolean forEach(IBaseCallbackHandler handler) {
        return forEach(false, handler);
    }

    public boolean forEach(boolean breakTrue, IBaseCallbackHandler handler) {
        if (handler == null) {
            return false;
        }
        boolean result = false;
        for (Map.Entry<PermSodDimension, Boolean> entry : dimMap.entrySet()) {
            // The handler gets a one-element array holding the dimension and must return a
            // Boolean. With breakTrue, the walk stops at the first true; otherwise every dimension
            // is visited.
            if ((Boolean) handler.handle(new Object[]{entry.getKey()})) {
                result = true;
                if (breakTrue) {
                    return true;
                }
            }
        }
        return result;
    }

    /**
     * 获取当前容器中元素个数
     *
     * @return 维度数量
     */
    public int size() {
        return dimMap.size();
    }

    /**
     * 是否包含某个维度
     *
     * @param o 维度
     * @return true=存在维度,false=不存在
     */
    public boolean contains(PermSodDimension o) {
        return o == null ? false : dimMap.containsKey(o);
    }

    /**
     * 维度集合是否为空
     *
     * @param o 维度集合对象
     * @return true=空,false=有值
     */
    public static boolean isEmpty(PermSodSet o) {
        return o == null || o.size() == 0;
    }

}
