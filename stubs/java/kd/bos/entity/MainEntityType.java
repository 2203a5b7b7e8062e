/*
 * Stand-in for the host platform: the type of a main entity of the metadata files. Its display
 * name is the name of the entity object (bos_entityobject), or its number when none is recorded.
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
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(Metadata.Entity entity) {
        super(entity.number, entity);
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

    /** Every field by name. */
    public Map<String, ? extends IDataEntityProperty> getAllFields() {
        return properties;
    }

    /** The app the entity belongs to (t_meta_mainentityinfo), or null. */
    public String getAppId() {
        return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_mainentityinfo WHERE fid = ?", new Object[]{getName()},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * How the entity's permissions are controlled, as its design says (MetadataDao); without a
     * design or a setting there: function control and no dimension.
     */
    public PermissionControlType getPermissionControlType() {
        EntityMetadata design = MetadataDao.readEntityMeta(getName());
        return design == null || design.getPermissionControlType() == null
                ? new PermissionControlType(true, "", null, null, null) : design.getPermissionControlType();
    }
}
