/*
 * Stand-in for the host platform: the type of a main entity of the metadata files; its
 * properties are typed by field (text, long, reference).
 */
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.host.Metadata;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(Metadata.Entity entity) {
        super(entity.number, entity);
        for (Map.Entry<String, DynamicProperty> entry : properties.entrySet()) {
            Metadata.Field field = entry.getValue().getField();
            switch (field.type) {
                case "string":
                case "text":
                    entry.setValue(new TextProp(entry.getKey(), field));
                    break;
                case "long":
                    entry.setValue(new LongProp(entry.getKey(), field));
                    break;
                case "ref":
                    entry.setValue(new BasedataProp(entry.getKey(), field));
                    break;
                default:
                    break;
            }
        }
    }

    public ISimpleProperty getPrimaryKey() {
        return getProperty("id");
    }
}
