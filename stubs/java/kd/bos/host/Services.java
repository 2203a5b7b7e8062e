/*
 * Stand-in for the host platform: the service registry. perm-services.properties (the product's)
 * and host-services.properties (the host's) map a service name to the class that serves it.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Services {

    private static final Properties REGISTRY = new Properties();

    static {
        for (String file : new String[]{"host-services.properties", "perm-services.properties"}) {
            try (InputStream in = Services.class.getClassLoader().getResourceAsStream(file)) {
                if (in != null) {
                    REGISTRY.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    private Services() {
    }

    /** The class of a class name, or of the service registered under the name. */
    public static Class<?> lookup(String name) throws ClassNotFoundException {
        String className = REGISTRY.getProperty(name);
        return Class.forName(className == null ? name : className.trim());
    }
}
