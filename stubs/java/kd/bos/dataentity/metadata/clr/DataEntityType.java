/*
 * Stand-in for the host platform: the ORM type of a host Java class, mapped by the entity of the
 * metadata files named as the class's simple name in lower case (e.g. permissionmeta).
 */
package kd.bos.dataentity.metadata.clr;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Metadata;

public class DataEntityType implements IDataEntityType {

    private final Metadata.Entity entity;

    private DataEntityType(Metadata.Entity entity) {
        this.entity = entity;
    }

    public static DataEntityType getDataEntityType(Class<?> type) {
        return new DataEntityType(Metadata.entity(type.getSimpleName().toLowerCase(Locale.ROOT)));
    }

    @Override
    public String getName() {
        return entity.number;
    }

    public Metadata.Entity getEntity() {
        return entity;
    }
}
