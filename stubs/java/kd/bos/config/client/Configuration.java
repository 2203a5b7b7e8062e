/*
 * Stand-in for the host platform: a view of one configuration-center node.
 */
package kd.bos.config.client;

import java.util.Iterator;

public interface Configuration {

    /** The node's property names; reloads the node. */
    Iterator<String> keys();

    String getProperty(String key);
}
