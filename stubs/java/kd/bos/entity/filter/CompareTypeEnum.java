/*
 * Stand-in for the host platform: the built-in compare operators that the code names, with their
 * ids.
 */
package kd.bos.entity.filter;

public enum CompareTypeEnum {

    IN("in"),
    NOTIN("not in");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
