/*
 * Stand-in for the host platform: one row of a saved filter (field, compare type, values); rows
 * with the same field, compare type and values are equal.
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One filter row whose equality and hash use field, compare type and values but ignore
 * compareTypeDesc.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private String compareTypeDesc;
    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getCompareTypeDesc() {
        return compareTypeDesc;
    }

    public void setCompareTypeDesc(String compareTypeDesc) {
        this.compareTypeDesc = compareTypeDesc;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SimpleFilterRow && Objects.equals(fieldName, ((SimpleFilterRow) o).fieldName)
                && Objects.equals(compareType, ((SimpleFilterRow) o).compareType) && Objects.equals(value, ((SimpleFilterRow) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, compareType, value);
    }
}
