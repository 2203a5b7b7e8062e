/*
 * Stand-in for the host platform: the event engine's caches of events and subscriptions, kept in
 * the in-process cache region "workflow" under evt.event.GROUP, evt.eventMap.GROUP and
 * evt.subscriptionMap.GROUP.
 */
package kd.bos.bec.engine.cache;

import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;

public class EvtCacheHelper {

    private static DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy(true, true));
    }

    public static void removeCacheEvent(String groupNumber) {
        cache().remove("evt.event." + groupNumber);
    }

    public static void removeCacheSubscriptionMap(List<String> groupNumbers) {
        for (String group : groupNumbers) {
            cache().remove("evt.subscriptionMap." + group);
        }
    }

    public static void removeCacheEventMap(List<String> groupNumbers) {
        for (String group : groupNumbers) {
            cache().remove("evt.eventMap." + group);
        }
    }
}
