/* Stand-in for the host platform: a long-typed property (such as a long primary key). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class LongProp extends DynamicProperty {

    public LongProp(String name, Metadata.Field field) {
        super(name, field);
    }
}
