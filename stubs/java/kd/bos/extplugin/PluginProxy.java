/*
 * Stand-in for the host platform: the plug-ins registered for an extension point. Plug-ins are
 * registered as java.util.ServiceLoader providers of the extension type
 * (META-INF/services/<type name>).
 */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    public static <T> PluginProxy<T> create(Class<T> type, String extPointName) {
        return new PluginProxy<>(type);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        ServiceLoader.load(type).forEach(plugins::add);
        return plugins;
    }
}
