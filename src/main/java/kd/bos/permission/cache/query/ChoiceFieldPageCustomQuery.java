package kd.bos.permission.cache.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;

/**
 * Fields of an entity a field rule can choose from.
 */
public class ChoiceFieldPageCustomQuery {

    /**
     * One map per field of the entity: "field_id" (its key) and "field_name" (its caption).
     */
    public List<Map<String, String>> parseProperty(MainEntityType type) {
        List<Map<String, String>> fields = new ArrayList<>();
        for (DynamicProperty property : type.getProperties().values()) {
            Map<String, String> field = new HashMap<>(2);
            field.put("field_id", property.getName());
            field.put("field_name", property.getDisplayName());
            fields.add(field);
        }
        return fields;
    }
}
