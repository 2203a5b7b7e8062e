/*
 * Stand-in for the host platform: the parameter of a list form to show (its entity, single or
 * multiple selection, custom parameters).
 */
package kd.bos.list;

import java.util.HashMap;
import java.util.Map;

public class ListShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private final Map<String, Object> customParams = new HashMap<>();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
