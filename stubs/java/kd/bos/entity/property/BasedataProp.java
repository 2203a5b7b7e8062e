/*
 * Stand-in for the host platform: a base-data reference property (a ref field of the metadata
 * files).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, Metadata.Field field) {
        super(name, field);
    }

    /** The type of the referred entity. */
    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(getField().refEntity);
    }
}
