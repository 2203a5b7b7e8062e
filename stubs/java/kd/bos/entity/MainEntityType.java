/*
 * Stand-in for the host platform: the type of a main entity of the metadata files; its ref fields
 * are base-data properties.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(Metadata.Entity entity) {
        super(entity.number, entity);
        for (Metadata.Field field : entity.fields.values()) {
            if ("ref".equals(field.type)) {
                properties.put(field.name, new BasedataProp(field.name, field));
            }
        }
    }

    /** Every field by name. */
    public Map<String, ? extends IDataEntityProperty> getAllFields() {
        return properties;
    }

    /** The field of that name, or null. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = properties.get(name);
        return property;
    }

    /** The app the entity belongs to (t_meta_mainentityinfo), or null. */
    public String getAppId() {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_mainentityinfo WHERE fid = ?", new Object[]{getName()},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** How the entity's permissions are controlled (t_meta_entityperm). */
    public PermissionControlType getPermissionControlType() {
        return DB.query(DBRoute.meta, "SELECT fcontrolfunction, fdimension, fdimfield, fassistdimfield, forgview"
                + " FROM t_meta_entityperm WHERE fentitynum = ?", new Object[]{getName()}, rs -> rs.next()
                ? new PermissionControlType(!"0".equals(rs.getString(1)), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5))
                : new PermissionControlType(true, "", null, null, null));
    }
}
