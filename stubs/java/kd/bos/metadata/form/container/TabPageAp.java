/* Stand-in for the host platform: the metadata of a tab page; createControl gives its control map. */
package kd.bos.metadata.form.container;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {

    private String key;
    private LocaleString name;

    public void setKey(String key) {
        this.key = key;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", "tabpage");
        control.put("key", key);
        control.put("name", name == null ? null : name.toString());
        return control;
    }
}
