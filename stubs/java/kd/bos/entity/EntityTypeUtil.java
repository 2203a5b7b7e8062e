/*
 * Stand-in for the host platform: the fields a filter grid offers for an entity of the metadata
 * files. A ref field is offered through its referenced name ("creator.name") as a base-data field
 * (type -9, default compare type "67"), whose filter control type is "user" when it refers to
 * bos_user and the referenced entity otherwise; other fields by their own name and SQL type.
 */
package kd.bos.entity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {

    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> fields = new ArrayList<>();
        for (DynamicProperty property : parameter.getDataEntityType().getProperties().values()) {
            String type = property.getType();
            if ("ref".equals(type)) {
                String refEntity = property.getField().refEntity;
                fields.add(new FilterField(property.getName() + ".name", -9, "67",
                        "bos_user".equals(refEntity) ? "user" : refEntity));
            } else if (!"entry".equals(type)) {
                fields.add(new FilterField(property.getName(), sqlType(type), null, null));
            }
        }
        return fields;
    }

    private static int sqlType(String type) {
        switch (type) {
            case "long":
                return Types.BIGINT;
            case "int":
                return Types.INTEGER;
            case "decimal":
                return Types.DECIMAL;
            case "date":
                return Types.TIMESTAMP;
            case "bool":
                return Types.BOOLEAN;
            default:
                return Types.VARCHAR;
        }
    }
}
