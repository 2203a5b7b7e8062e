/*
 * Adds dimensions to a nested map of user id to item id to PermSodSet. The inner map (initial
 * capacity 16) and the set are created on first use.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.Map;

/**
 * 权限维度添加
 */
public class PermSodDimensionAdder {

    public boolean add(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
                       Object userId,
                       Object itemId,
                       PermSodDimension dim){
        // A null dimension returns before the map is touched, so no empty user or item entry is
        // created.
        if (dim == null) {
            return false;
        }
        PermSodSet permSodSet = getPermSodSet(userPermItemDimMap, userId, itemId);
        if(permSodSet == null){
            return false;
        }
        return permSodSet.add(dim);
    }

    public boolean addAll(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
                          Object userId,
                          Object itemId,
                          PermSodSet dims){
        // An empty dims set likewise leaves the map unchanged and returns false.
        if (PermSodSet.isEmpty(dims)) {
            return false;
        }
        PermSodSet permSodSet = getPermSodSet(userPermItemDimMap, userId, itemId);
        if(permSodSet == null){
            return false;
        }
        // Each element arrives as params[0] and is cast to PermSodDimension. The result is
        // whatever PermSodSet.forEach reports.
        return dims.forEach(params -> permSodSet.add((PermSodDimension) params[0]));
    }

    private PermSodSet getPermSodSet(Map<Object, Map<Object, PermSodSet>> userPermItemDimMap,
                                     Object userId,
                                     Object itemId) {
        Map<Object, PermSodSet> permItemDimMap = userPermItemDimMap.computeIfAbsent(userId, v -> new HashMap<>(16));
        return permItemDimMap.computeIfAbsent(itemId, v -> new PermSodSet());
    }

}
