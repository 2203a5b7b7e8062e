/*
 * Stand-in for the host platform: the type of dynamic objects, built from an entity (or entry) of
 * the metadata files, or from the columns of a query.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Metadata;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Metadata.Entity entity;
    protected final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this(name, null);
    }

    public DynamicObjectType(String name, Metadata.Entity entity) {
        this.name = name;
        this.entity = entity;
        if (entity != null) {
            Metadata.Field pk = new Metadata.Field("id", entity.pk, entity.pkType, null);
            properties.put("id", "long".equals(entity.pkType) ? new LongProp("id", pk) : new DynamicProperty("id", pk));
            for (Metadata.Field field : entity.fields.values()) {
                properties.put(field.name, property(field));
            }
        }
    }

    /** A property typed by its field: text, long, reference, entry, or plain. */
    private static DynamicProperty property(Metadata.Field field) {
        switch (field.type) {
            case "entry":
                return new EntryProp(field.name, field);
            case "string":
            case "text":
                return new TextProp(field.name, field);
            case "long":
                return new LongProp(field.name, field);
            case "ref":
                return new BasedataProp(field.name, field);
            default:
                return new DynamicProperty(field.name, field);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity of the metadata files; null for query results. */
    public Metadata.Entity getEntity() {
        return entity;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }
}
