/*
 * Stand-in for the host platform: the type of a main entity of the metadata files. Its display
 * name is the name of the entity object (bos_entityobject), or its number when none is recorded;
 * its ref fields are base-data properties.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(Metadata.Entity entity) {
        super(entity.number, entity);
    }

    /** Every field by name (ref fields as base-data properties). */
    public Map<String, ? extends IDataEntityProperty> getAllFields() {
        return properties;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** A property of the entity or of one of its entries, by name. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (Metadata.Field field : getEntity().fields.values()) {
            if (field.entry != null && field.entry.fields.containsKey(name)) {
                return new DynamicObjectType(field.entry.number, field.entry).getProperty(name);
            }
        }
        return null;
    }

    public LocaleString getDisplayName() {
        String name = DB.query(DBRoute.meta, "select fname from t_meta_entityobject where fnumber = ?", new Object[]{getName()},
                rs -> rs.next() ? rs.getString(1) : null);
        return new LocaleString(name == null ? getName() : name);
    }
}
