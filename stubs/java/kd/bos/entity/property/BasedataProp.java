/* Stand-in for the host platform: a property that refers to another (base-data) entity. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class BasedataProp extends DynamicProperty {

    public BasedataProp(String name, Metadata.Field field) {
        super(name, field);
    }
}
