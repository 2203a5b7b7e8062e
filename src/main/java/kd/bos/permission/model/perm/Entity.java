/*
 * Mutable holder of a business object's id, number and name, all set by the constructor and each
 * replaceable through its setter. Like App, it has no no-argument constructor and is not
 * Serializable. It defines neither equals nor hashCode, so two instances with the same id count as
 * different keys in a set.
 */
package kd.bos.permission.model.perm;

/**
 * Business object (entity) with its id, number and name.
 */
public class Entity {

    private String entityId;
    private String entityNumber;
    private String entityName;

    public Entity(String entityId, String entityNumber, String entityName) {
        this.entityId = entityId;
        this.entityNumber = entityNumber;
        this.entityName = entityName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
