/*
 * Stand-in for the host platform: a long field.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class LongProp extends DynamicProperty {

    public LongProp(String name, Metadata.Field field) {
        super(name, field);
    }
}
