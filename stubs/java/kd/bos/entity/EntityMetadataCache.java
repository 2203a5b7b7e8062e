/*
 * Stand-in for the host platform: entity types by number, read from the metadata files; an
 * entity with a number field is base data.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, number -> {
            Metadata.Entity entity = Metadata.entity(number);
            return entity.fields.containsKey("number") ? new BasedataEntityType(entity) : new MainEntityType(entity);
        });
    }
}
