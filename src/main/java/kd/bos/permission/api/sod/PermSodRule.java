/*
 * An SoD rule with a fixed id, mutable lists of main and mutex permission item ids, and each
 * user's estimated dimension count, all filled through the getters.
 */
package kd.bos.permission.api.sod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SoD扫描规则：主权限项与互斥权限项
 */
public class PermSodRule {

    private final long id;
    private List<Object> mainItemIds = new ArrayList<>(1);
    private List<Object> mutexItemIds = new ArrayList<>(16);
    /**
     * 用户的预估维度数量（大维度分析结果）
     */
    private Map<Long, Integer> userDimensionMap = new HashMap<>(16);

    public PermSodRule(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public List<Object> getMainItemIds() {
        return mainItemIds;
    }

    public List<Object> getMutexItemIds() {
        return mutexItemIds;
    }

    public Map<Long, Integer> getUserDimensionMap() {
        return userDimensionMap;
    }
}
