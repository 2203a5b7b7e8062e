/*
 * Stand-in for the host platform: the root entity element of an entity design (its key is the
 * entity number).
 */
package kd.bos.metadata.entity;

public class Entity {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
