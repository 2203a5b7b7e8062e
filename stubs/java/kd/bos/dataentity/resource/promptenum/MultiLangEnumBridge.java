/*
 * Stand-in for the host platform: a localisable text (default text, resource key, project).
 */
package kd.bos.dataentity.resource.promptenum;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {

    private final String defaultText;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String defaultText, String key, String project) {
        this.defaultText = defaultText;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return ResManager.loadKDString(defaultText, key, project);
    }
}
