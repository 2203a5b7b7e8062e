/*
 * Stand-in for the host platform: the service locator. A service name is looked up in the
 * registry files (kd.bos.host.Services); each service is made once, with its no-arg constructor.
 */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.Services;

public class ServiceFactory {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, key -> {
            try {
                return Services.lookup(key).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("service not registered: " + key, e);
            }
        });
    }
}
