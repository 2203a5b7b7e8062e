/*
 * Stand-in for the host platform: entity queries as plain rows (see kd.bos.host.EntityStore).
 */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.EntityStore;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
        return query(entityNumber, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.queryObjects(entityNumber, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityNumber, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityNumber, Object pk) {
        return exists(entityNumber, new QFilter[]{new QFilter(Metadata.entity(entityNumber).pk, "=", pk)});
    }

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !EntityStore.primaryKeys(entityNumber, filters, null, 1).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBy, int top) {
        return EntityStore.primaryKeys(entityNumber, filters, orderBy, top);
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityNumber, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        return EntityStore.query(entityNumber, selectFields, filters, orderBy, top);
    }
}
