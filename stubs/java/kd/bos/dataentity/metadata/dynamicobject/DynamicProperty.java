/*
 * Stand-in for the host platform: a property of a dynamic entity type, as the metadata file
 * declares it (its column, its type, the entity it refers to).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.Metadata;

public class DynamicProperty implements ISimpleProperty {

    private final String name;
    private final Metadata.Field field;

    public DynamicProperty(String name, Metadata.Field field) {
        this.name = name;
        this.field = field;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The declaration in the metadata file; null for a column of a query result. */
    public Metadata.Field getField() {
        return field;
    }

    /** The metadata type (string, long, bool, ref, entry, ...). */
    public String getType() {
        return field == null ? "object" : field.type;
    }

    /** The caption of the field; the metadata files keep none, so its name. */
    public String getDisplayName() {
        return name;
    }
}
