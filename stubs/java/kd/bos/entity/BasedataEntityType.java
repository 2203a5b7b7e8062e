/*
 * Stand-in for the host platform: the type of a base-data entity (one with a number field).
 */
package kd.bos.entity;

import kd.bos.host.Metadata;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(Metadata.Entity entity) {
        super(entity);
    }

    public String getNumberProperty() {
        return getProperty("number") == null ? null : "number";
    }

    public String getNameProperty() {
        return getProperty("name") == null ? null : "name";
    }
}
