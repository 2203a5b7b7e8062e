/*
 * Stand-in for the host platform: a data entity whose values are held by property name. A ref
 * property x holds the referenced object (read on first use) and x_id its id; a bool property
 * holds a Boolean; an entry property holds a DynamicObjectCollection; a path "x.y" reads y of
 * the object in x.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.EntityStore;
import kd.bos.host.Metadata;

/**
 * Get and set branch on the metadata field type. A reference keeps the object under its name and
 * its id under name_id. Setting name_id clears the stored object, so the next get loads it again
 * by id.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The values held, by property name. */
    public Map<String, Object> getValues() {
        return values;
    }

    private Metadata.Field field(String name) {
        DynamicProperty property = type == null ? null : type.getProperty(name);
        return property == null ? null : property.getField();
    }

    public Object get(String name) {
        Metadata.Field field = field(name);
        if (field != null && "entry".equals(field.type)) {
            return getDynamicObjectCollection(name);
        }
        Object value = values.get(name);
        int dot = name.indexOf('.');
        // The dotted path is followed only when the full name is neither a property nor a stored
        // key, e.g. "org.name" reads name from the object in org.
        if (value == null && field == null && dot > 0 && !values.containsKey(name)) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (value == null && field != null && "ref".equals(field.type) && values.get(name + "_id") != null) {
            value = EntityStore.loadOne(field.refEntity, values.get(name + "_id"));
            values.put(name, value);
        }
        return value;
    }

    public void set(String name, Object value) {
        Metadata.Field field = field(name);
        if (field == null && name.endsWith("_id")) {
            Metadata.Field ref = field(name.substring(0, name.length() - 3));
            if (ref != null && "ref".equals(ref.type)) {
                values.put(ref.name, null);
                values.put(name, value);
                return;
            }
        }
        if (field == null) {
            values.put(name, value);
        } else if ("ref".equals(field.type)) {
            boolean object = value instanceof DynamicObject;
            values.put(name, object ? value : null);
            values.put(name + "_id", object ? ((DynamicObject) value).getPkValue() : value);
        } else if ("bool".equals(field.type)) {
            values.put(name, toBoolean(value));
        } else {
            values.put(name, value);
        }
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            // a reference reads as its id, as getLong does
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Blank text gives 0, while other non-numeric text throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            Metadata.Field field = field(name);
            DynamicObjectType entryType = field == null || field.entry == null ? null
                    : new DynamicObjectType(field.entry.number, field.entry);
            value = new DynamicObjectCollection(entryType, this);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        // A plain value is replaced by a LocaleString that holds it under zh_CN, so later reads
        // return that same object.
        LocaleString text = new LocaleString(value == null ? null : value.toString());
        values.put(name, text);
        return text;
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
