/* Stand-in for the host platform: rows of field values to create in an entry. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {

    private final String[] fieldKeys;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fieldKeys) {
        this.fieldKeys = fieldKeys;
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    /** The rows as field key to value maps. */
    public List<Map<String, Object>> toRows() {
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < fieldKeys.length && i < row.length; i++) {
                map.put(fieldKeys[i], row[i]);
            }
            result.add(map);
        }
        return result;
    }
}
