/*
 * Stand-in for the host platform: the type of a main entity of the metadata files.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(Metadata.Entity entity) {
        super(entity.number, entity);
    }
}
