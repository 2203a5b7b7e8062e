/*
 * Stand-in for the host platform: a field that a filter grid offers, with its type, its default
 * compare type and, for a base-data field, the kind of base data it filters.
 */
package kd.bos.entity.filter;

public class FilterField {

    private final String fieldName;
    private final int fieldType;
    private final String defaultCompareTypeId;
    private final String baseDataFilterControlType;

    public FilterField(String fieldName, int fieldType, String defaultCompareTypeId, String baseDataFilterControlType) {
        this.fieldName = fieldName;
        this.fieldType = fieldType;
        this.defaultCompareTypeId = defaultCompareTypeId;
        this.baseDataFilterControlType = baseDataFilterControlType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getFieldType() {
        return fieldType;
    }

    public String getDefaultCompareTypeId() {
        return defaultCompareTypeId;
    }

    public String getBaseDataFilterControlType() {
        return baseDataFilterControlType;
    }
}
