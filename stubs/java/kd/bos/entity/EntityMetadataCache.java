/*
 * Stand-in for the host platform: entity types by number, read from the metadata files; a form
 * they do not map gets a type without fields.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Metadata;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, number -> new MainEntityType(Metadata.formEntity(number)));
    }
}
