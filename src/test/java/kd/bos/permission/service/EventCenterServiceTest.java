package kd.bos.permission.service;

import static kd.bos.permission.service.UserGroupData.count;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class EventCenterServiceTest {

    @BeforeEach
    void data() {
        UserGroupData.load();
    }

    @Test
    void anEventAndItsPluginSubscriptionAreRegisteredOncePerOperation() {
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
        EventCenterService.createListenEvent("bos_usergroupstaff", "delete", "save");
        assertEquals(2, count("select count(*) from t_evt_subscription"));
        DB.execute(DBRoute.basedata, "update t_perm_usrgrprel_ruleent set foper = 'delete'");
        EventCenterService.createListenEvent("bos_usergroupstaff", "delete", "save");
        assertEquals(0, count("select count(*) from t_evt_subscription where fnumber like 'bos_usergroupstaff.save%'"));
        assertEquals(1, count("select count(*) from t_evt_subscription"));
    }

    @Test
    void subscriptionsOfDeletedRulesAreRemovedWhenUnused() {
        EventCenterService.createListenEvent("bos_usergroupstaff", "save", "");
        EventCenterService.deleteUsrGrpEventData(Map.of("3001", new String[]{"bos_usergroupstaff", "save"}));
        assertEquals(1, count("select count(*) from t_evt_subscription"));
        DB.execute(DBRoute.basedata, "delete from t_perm_usrgrprel_ruleent");
        EventCenterService.deleteUsrGrpEventData(Map.of("3001", new String[]{"bos_usergroupstaff", "save"}, "3002", new String[]{"", ""}));
        assertEquals(0, count("select count(*) from t_evt_subscription"));
    }
}
