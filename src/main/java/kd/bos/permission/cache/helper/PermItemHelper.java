/*
 * Reads permission items from perm_permitem and the entity-item grants in t_perm_functionperm, and
 * reshapes them into maps or PermItem lists. The ORM lookups go through QueryServiceHelper on the
 * perm_permitem entity, while getPlainPermItemList runs plain SQL on the permission route. toItem
 * is the shared row-to-PermItem conversion used by both getPermItemMap overloads. Nothing is kept
 * between calls, so each call queries again.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Permission items (perm_permitem) and the items each entity of an app offers
 * (t_perm_functionperm).
 */
public class PermItemHelper {

    /** Item id to its "number" and "name". */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        Map<String, Map<String, String>> map = new HashMap<>(16);
        // An empty QFilter array places no condition, so every item is read, and each row becomes
        // a two-entry info map under its id.
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number, name", new QFilter[0])) {
            Map<String, String> info = new HashMap<>(2);
            info.put("number", row.getString("number"));
            info.put("name", row.getString("name"));
            map.put(row.getString("id"), info);
        }
        return map;
    }

    /** Items whose field ("number" or "id") is one of the keys, by key. */
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> keys, String byField) {
        Map<String, Set<PermItem>> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number, name",
                new QFilter[]{new QFilter(byField, "in", keys)})) {
            // The value of byField is read back from the row, so byField has to be one of the
            // selected columns; with "number", items sharing a number end up in one set.
            map.computeIfAbsent(row.getString(byField), k -> new HashSet<>()).add(toItem(row));
        }
        return map;
    }

    /** Items by id. */
    public static Map<String, PermItem> getPermItemMap(Set<String> permItemIds) {
        Map<String, PermItem> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number, name",
                new QFilter[]{new QFilter("id", "in", permItemIds)})) {
            // Keyed by id, so a repeated id would keep only the last row.
            map.put(row.getString("id"), toItem(row));
        }
        return map;
    }

    /**
     * Sets only id, number and name on a new PermItem.
     */
    private static PermItem toItem(DynamicObject row) {
        PermItem item = new PermItem();
        item.setPermItemId(row.getString("id"));
        item.setPermItemNumber(row.getString("number"));
        item.setPermItemName(row.getString("name"));
        return item;
    }

    /**
     * Every (app, entity, item) an entity offers, with app, entity and item numbers.
     */
    public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
        // The inner joins keep only grants whose app is in t_meta_bizapp and whose item is in
        // t_perm_permitem; two columns are both named fnumber, so the handler below reads by
        // position.
        String sql = "select a.fnumber, f.fentitytypeid, p.fnumber, f.fbizappid, f.fpermitemid from t_perm_functionperm f"
                + " inner join t_meta_bizapp a on a.fid = f.fbizappid inner join t_perm_permitem p on p.fid = f.fpermitemid";
        return DB.query(DBRoute.permission, sql, rs -> {
            List<PermItem> list = new ArrayList<>();
            while (rs.next()) {
                PermItem item = new PermItem();
                item.setAppNumber(rs.getString(1));
                item.setEntityNumber(rs.getString(2));
                item.setPermItemNumber(rs.getString(3));
                item.setAppId(rs.getString(4));
                item.setPermItemId(rs.getString(5));
                list.add(item);
            }
            return list;
        });
    }

    /** Item number to id. */
    public static Map<String, String> getAllPermItemNumberIdMap() {
        Map<String, String> map = new HashMap<>(16);
        // If two items shared a number, the later row would replace the earlier id.
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number", new QFilter[0])) {
            map.put(row.getString("number"), row.getString("id"));
        }
        return map;
    }
}
