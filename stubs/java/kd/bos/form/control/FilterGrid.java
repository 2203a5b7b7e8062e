/*
 * Stand-in for the host platform: the filter grid control of a form. It keeps the custom compare
 * types registered per field key, so that a run can print them.
 */
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.CompareType;

public class FilterGrid {

    private final Map<String, List<CompareType>> customCompareTypes = new LinkedHashMap<>();

    public void addCustomCompareTypes(String fieldKey, List<CompareType> compareTypes) {
        customCompareTypes.put(fieldKey, compareTypes);
    }

    public Map<String, List<CompareType>> getCustomCompareTypes() {
        return customCompareTypes;
    }
}
