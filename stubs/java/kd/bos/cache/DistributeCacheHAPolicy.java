/*
 * Stand-in for the host platform: the availability settings of a distributed cache region.
 */
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean persistent, boolean clusterSync) {
    }
}
