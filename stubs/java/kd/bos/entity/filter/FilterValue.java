/*
 * Stand-in for the host platform: one value of a filter row; equal to another of the same id and value.
 */
package kd.bos.entity.filter;

import java.util.Objects;

public class FilterValue {

    private String id;
    private Object value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterValue && Objects.equals(id, ((FilterValue) o).id) && Objects.equals(value, ((FilterValue) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, value);
    }
}
