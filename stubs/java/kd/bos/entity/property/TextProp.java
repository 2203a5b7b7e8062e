/*
 * Stand-in for the host platform: a text field (its length is the stand-in's text length).
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.host.Metadata;

public class TextProp extends DynamicProperty {

    public static final int MAX_LENGTH = 255;

    public TextProp(String name, Metadata.Field field) {
        super(name, field);
    }

    public int getMaxLenth() {
        return MAX_LENGTH;
    }
}
