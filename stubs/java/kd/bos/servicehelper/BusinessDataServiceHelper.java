/*
 * Stand-in for the host platform: whole entity objects, read and made (see
 * kd.bos.host.EntityStore). The "cache" variants read the database too.
 */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /**
     * The selectProperties argument is dropped in this stub, so each object comes back with all
     * its fields, unlike the platform, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return load(entityNumber, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy, int top) {
        return EntityStore.load(entityNumber, EntityStore.primaryKeys(entityNumber, filters, orderBy, top));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return EntityStore.load(type.getName(), Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        DynamicObject[] objects = load(entityNumber, selectProperties, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        return byId(load(entityNumber, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityNumber, QFilter[] filters) {
        return byId(load(entityNumber, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityNumber) {
        return byId(EntityStore.load(entityNumber, Arrays.asList(pks)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(load(pks, type));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
        return EntityStore.loadOne(entityNumber, pk);
    }

    /**
     * The selectProperties argument is ignored here and the whole object is read, unlike the
     * platform, which loads only the listed properties.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityNumber, String selectProperties) {
        return EntityStore.loadOne(entityNumber, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return EntityStore.loadOne(type.getName(), pk);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, String selectProperties, QFilter[] filters) {
        return loadSingle(entityNumber, selectProperties, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, null, filters);
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }
}
