/*
 * Stand-in for the host platform: the service locator. A service is looked up in the registry
 * files (kd.bos.host.Services) by its name, or by the simple name of the interface asked for, and
 * made once.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Services;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        return (T) getService(type.getSimpleName());
    }

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, key -> {
            try {
                return Services.lookup(key).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no service " + key, e);
            }
        });
    }
}
