/*
 * Tests event registration for user group rules against the data from UserGroupData.load.
 * createListenEvent takes an entity, an operation and the previous operation.
 * deleteUsrGrpEventData takes a map from rule id to [entity, operation]. A subscription is dropped
 * only when no row in t_perm_usrgrprel_ruleent still uses its operation. Dropping one also evicts
 * the entity's evt.event entry from the workflow distributed cache.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.UserGroupData.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class EventCenterServiceTest {

    @BeforeEach
    void data() {
        UserGroupData.load();
    }

    @Test
    void anEventAndItsPluginSubscriptionAreRegisteredOncePerOperation() {
        // Registering the same operation twice must leave one event and one subscription.
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        assertEquals(1, count("select count(*) from t_evt_event where fnumber = 'bos_usergroupstaff.save' and fname = 'Group members.Save'"
                + " and fsource = 'app_base'"));
        assertEquals(1, count("select count(*) from t_evt_subscription where fnumber = 'bos_usergroupstaff.save.executePlugin'"
                + " and fservice = 904236026388547584"));
        assertEquals(1, EventCenterService.getSourceEntitySubscription("bos_usergroupstaff").size());
    }

    @Test
    void theOldOperationsSubscriptionGoesOnlyWhenNoRuleUsesIt() {
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        // Save stays subscribed because a rule still uses save, so delete adds a second
        // subscription.
        EventCenterService.createListenEvent("bos_usergroupstaff", "delete", "save");
        assertEquals(2, count("select count(*) from t_evt_subscription"));
        // Switching every rule to delete leaves save unused, so the next call with save as the
        // previous operation can drop it.
        DB.execute(DBRoute.basedata, "update t_perm_usrgrprel_ruleent set foper = 'delete'");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
                new DistributeCacheHAPolicy(true, true));
        // A cached event entry is planted so that its eviction can be checked.
        cache.put("evt.event.bos_usergroupstaff", "cached", 3600);
        EventCenterService.createListenEvent("bos_usergroupstaff", "delete", "save");
        assertEquals(0, count("select count(*) from t_evt_subscription where fnumber like 'bos_usergroupstaff.save%'"));
        assertEquals(1, count("select count(*) from t_evt_subscription"));
        assertNull(cache.get("evt.event.bos_usergroupstaff"));
    }

    @Test
    void subscriptionsOfDeletedRulesAreRemovedWhenUnused() {
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        // The rule table still references save, so the subscription survives this delete.
        EventCenterService.deleteUsrGrpEventData(Map.of("3001", new String[]{"bos_usergroupstaff", "save"}));
        assertEquals(1, count("select count(*) from t_evt_subscription"));
        // Emptying the rule table leaves the save subscription unused.
        DB.execute(DBRoute.basedata, "delete from t_perm_usrgrprel_ruleent");
        // Rule 3002 has empty entity and operation values; the call must still complete and remove
        // the save subscription.
        EventCenterService.deleteUsrGrpEventData(Map.of("3001", new String[]{"bos_usergroupstaff", "save"}, "3002", new String[]{"", ""}));
        assertEquals(0, count("select count(*) from t_evt_subscription"));
    }

    @Test
    void deletedRulesOfOneEntityDropEachUnusedSubscriptionAndItsCachedEvents() {
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        EventCenterService.createListenEvent("bos_usergroupstaff", "delete", "");
        DB.execute(DBRoute.basedata, "delete from t_perm_usrgrprel_ruleent");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow",
                new DistributeCacheHAPolicy(true, true));
        cache.put("evt.event.bos_usergroupstaff", "cached", 3600);
        // Both operations of one entity are unused, so both subscriptions go and the cached event
        // entry is evicted.
        EventCenterService.deleteUsrGrpEventData(Map.of("3001", new String[]{"bos_usergroupstaff", "save"},
                "3002", new String[]{"bos_usergroupstaff", "delete"}));
        assertEquals(0, count("select count(*) from t_evt_subscription"));
        assertNull(cache.get("evt.event.bos_usergroupstaff"));
    }
}
