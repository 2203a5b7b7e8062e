/*
 * Stand-in for the host platform: calls a named service of an app: the service from the registry,
 * its public method of that name that takes the arguments.
 */
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {

    /**
     * The appNumber argument is ignored in this stub, which takes the service from the local
     * registry, unlike the platform helper, which sends the call to that app's service.
     */
    public static Object invokeBOSServiceByAppId(String appNumber, String serviceName, String methodName, Object... args) {
        Object service = ServiceFactory.getService(serviceName);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length && accepts(method, args)) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + " with " + args.length + " arguments on " + serviceName);
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == long.class ? Long.class : type == int.class ? Integer.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type;
    }
}
