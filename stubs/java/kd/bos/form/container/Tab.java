/* Stand-in for the host platform: a tab container; keeps its tab pages, the selected and the active tab. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Tab {

    private final List<Map<String, Object>> controls = new ArrayList<>();
    private String selectedTab;
    private String activeTab;

    public List<Map<String, Object>> getControls() {
        return controls;
    }

    public String getSelectedTab() {
        return selectedTab;
    }

    public String getActiveTab() {
        return activeTab;
    }

    public void deleteControls(String... keys) {
        List<String> keyList = Arrays.asList(keys);
        controls.removeIf(control -> keyList.contains(String.valueOf(control.get("key"))));
    }

    public void addControls(List<Map<String, Object>> items) {
        controls.addAll(items);
    }

    public void insertControls(int index, List<Map<String, Object>> items) {
        controls.addAll(Math.min(index, controls.size()), items);
    }

    public void selectTab(String key) {
        selectedTab = key;
    }

    public void activeTab(String key) {
        activeTab = key;
    }
}
