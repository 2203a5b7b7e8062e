/*
 * Reads permission control types from perm_ctrltype and the dimension objects they point to.
 * getBigPermCtrlTypeMap is the single query for types; the other type maps re-key or invert its
 * result. The keys are either the number (the broad type) or the dimension type (the entity number
 * of the dimension's base data). The dimension object lookups query the dimension type's own
 * entity by id or by another field.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 隔离维度（权限控制类型及其对象）帮助类。权限控制类型存于 perm_ctrltype：编码为大类（如 DIM_ORG），
 * 隔离维度类型为小类，即维度基础资料的实体编码（如 bos_org）
 */
public class IsoDimHelper {

    /**
     * 启用的权限控制类型，key 编码（大类），value 隔离维度类型（小类）
     */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> map = new HashMap<>(8);
        // Keyed by type number, so two types that share a dimension type both stay here, unlike in
        // permCtrlTypeBigMap.
        for (PermCtrlType one : getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, true)).values()) {
            map.put(one.getNumber(), one.getDimType());
        }
        return map;
    }

    /**
     * 隔离维度类型是否为某个启用的权限控制类型
     */
    public static boolean validateDimType(String dimType, Map<String, String> permCtrlTypeMap) {
        // False for an empty dimType or a null map; containsValue scans every entry.
        return StringUtils.isNotEmpty(dimType) && null != permCtrlTypeMap && permCtrlTypeMap.containsValue(dimType);
    }

    /**
     * 按条件查询权限控制类型，key 编码（大类）
     */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        List<QFilter> filters = new ArrayList<>(5);
        // A null request adds no filters and returns every type, enabled or not.
        if (null != req) {
            if (!CollectionUtils.isEmpty(req.getIdSet())) {
                filters.add(new QFilter("id", "in", req.getIdSet()));
            }
            if (!CollectionUtils.isEmpty(req.getNumberSet())) {
                filters.add(new QFilter("number", "in", req.getNumberSet()));
            }
            if (!CollectionUtils.isEmpty(req.getNameSet())) {
                filters.add(new QFilter("name", "in", req.getNameSet()));
            }
            if (!CollectionUtils.isEmpty(req.getDimTypeSet())) {
                filters.add(new QFilter("dimtype", "in", req.getDimTypeSet()));
            }
            // A null enable flag leaves enablement unfiltered.
            if (null != req.getEnable()) {
                filters.add(new QFilter("enable", "=", req.getEnable()));
            }
        }
        Map<String, PermCtrlType> map = new HashMap<>(8);
        DynamicObjectCollection coll = QueryServiceHelper.query("perm_ctrltype", "number, name, dimtype",
                filters.toArray(new QFilter[0]));
        for (DynamicObject one : coll) {
            // Rows sharing a number keep only the last one read.
            map.put(one.getString("number"), new PermCtrlType(one.getString("number"), one.getString("name"),
                    one.getString("dimtype")));
        }
        return map;
    }

    /**
     * 隔离维度对象查询的字段
     */
    public static String getDimSelectProps(String dimType) {
        // dimType is not consulted; every type gets id and number.
        return "id, number";
    }

    /**
     * 按ID查询隔离维度对象，key 为ID
     */
    public static Map<Object, DynamicObject> getDimDynMap(List<Long> dimIds, String dimType, String selectProps) {
        Map<Object, DynamicObject> map = new HashMap<>(dimIds.size());
        // An empty list returns before querying. dimIds itself must not be null, since its size is
        // read first.
        if (dimIds.isEmpty()) {
            return map;
        }
        for (DynamicObject one : QueryServiceHelper.query(dimType, selectProps, new QFilter("id", "in", dimIds).toArray())) {
            // Keyed by the object that get("id") returns, so lookups must use an equal object of
            // the same type.
            map.put(one.get("id"), one);
        }
        return map;
    }

    /**
     * 按ID、编码等查询隔离维度对象，key 为 keyField 的值
     */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> keys, String keyField, String dimType) {
        Map<String, Set<Dim>> map = new HashMap<>(8);
        // Empty keys or an empty dimType return an empty map without a query.
        if (CollectionUtils.isEmpty(keys) || StringUtils.isEmpty(dimType)) {
            return map;
        }
        // id and number are always selected, and any other keyField is added, e.g. "name" gives
        // "id, number, name".
        String select = "id".equals(keyField) || "number".equals(keyField) ? "id, number" : "id, number, " + keyField;
        for (DynamicObject one : QueryServiceHelper.query(dimType, select, new QFilter(keyField, "in", keys).toArray())) {
            // Objects sharing a key value, such as the same name, collect into one set.
            map.computeIfAbsent(one.getString(keyField), k -> new HashSet<>(2))
                    .add(new Dim(one.getLong("id"), one.getString("number")));
        }
        return map;
    }

    /**
     * 启用的权限控制类型，key 隔离维度类型（小类），value 编码（大类）
     */
    public static Map<String, String> permCtrlTypeBigMap() {
        Map<String, String> map = new HashMap<>(8);
        for (Map.Entry<String, String> one : permCtrlTypeMap().entrySet()) {
            // When two enabled types share a dimension type, the one iterated last wins, and
            // HashMap iteration order is not defined.
            map.put(one.getValue(), one.getKey());
        }
        return map;
    }

    /**
     * 按条件查询权限控制类型，key 隔离维度类型（小类）
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(8);
        for (PermCtrlType one : getBigPermCtrlTypeMap(req).values()) {
            // The same overwrite rule applies: of the types sharing a dimension type, only one is
            // kept.
            map.put(one.getDimType(), one);
        }
        return map;
    }

    /**
     * 按ID查询隔离维度对象，key 为ID
     */
    public static Map<Object, DynamicObject> getDimDynMapByDs(List<Long> dimIds, String dimType) {
        return getDimDynMap(dimIds, dimType, getDimSelectProps(dimType));
    }
}
