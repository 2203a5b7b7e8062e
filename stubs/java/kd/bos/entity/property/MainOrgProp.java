/*
 * Stand-in for the host platform: the main business-organisation property of an entity.
 */
package kd.bos.entity.property;

public class MainOrgProp {

    private final String name;

    public MainOrgProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
