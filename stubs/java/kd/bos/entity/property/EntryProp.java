/*
 * Stand-in for the host platform: an entry (collection) property; its item type is the entry of
 * the metadata files.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class EntryProp extends DynamicProperty {

    public EntryProp(String name, Metadata.Field field) {
        super(name, field);
    }

    public IDataEntityType getItemType() {
        return new DynamicObjectType(getName(), getField().entry);
    }
}
