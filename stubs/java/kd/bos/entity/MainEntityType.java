/*
 * Stand-in for the host platform: the type of a main entity of the metadata files; its ref fields
 * are base-data properties.
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
}
