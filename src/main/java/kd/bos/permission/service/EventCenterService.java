/*
 * Keeps event-center events and subscriptions in step with user-group sync rules: for a source
 * entity and operation it registers an event numbered "entity.operation" plus a subscription that
 * runs UgStdEvtListenPlugin, and removes that subscription once no rule uses the pair. Existing
 * plugin subscriptions are read from the workflow database by getSourceEntitySubscription, and
 * deleteSubscription checks rule usage in the permission database. After saving or deleting
 * subscriptions, eventCacheHandle clears and refreshes the distributed event caches for the
 * affected groups. The multi-step public methods run inside a new transaction and mark it for
 * rollback on any exception.
 */
package kd.bos.permission.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class EventCenterService {

    private static final Log logger = LogFactory.getLog(EventCenterService.class);

    /**
     * Finds the sync rule of one user group and returns at once if there is none. Otherwise it
     * reads the rule's source entity and operation, then hands them to deleteSubscription, which
     * removes the plugin subscription only if no rule row still uses that pair.
     */
    public static void deleteUsrGrpEventData(Long userGroupId) {
        DynamicObject syncRule = BusinessDataServiceHelper.loadSingleFromCache("perm_usrgrpsync_rule",
            new QFilter[] {new QFilter("usergroup", "=", userGroupId)});
        if (syncRule == null) {
            return;
        }
        String entityNum = syncRule.getString("source_entity.number");
        String operation = syncRule.getString("oper");
        Map<String, Long[]> existOperation = getSourceEntitySubscription(entityNum);
        Set<String> existOperationNum = existOperation.keySet();
        deleteSubscription(entityNum, operation, existOperation, existOperationNum, new ArrayList<>(10));
    }

    /**
     * 用户组数据同步规则修改，删除事件中心用户组同步规则数据
     *
     * @param grpSourceEntOperMap key:用户组ID,value:[源单实体编码,触发动作]
     */
    public static void deleteUsrGrpEventData(Map<String, String[]> grpSourceEntOperMap) {
        // 遍历用户组映射关系，删除事件、订阅相关数据
        if (null == grpSourceEntOperMap || grpSourceEntOperMap.isEmpty()) {
            return;
        }
        // Keyed by source entity number; each entry collects every operation of the groups that
        // share that source entity.
        Map<String, Set<String>> map = new HashMap<>(8);
        for (Map.Entry<String, String[]> grpSourceEntOper : grpSourceEntOperMap.entrySet()) {
            String[] value = grpSourceEntOper.getValue();
            // A null value or an array shorter than two gives an empty string here, and the entry
            // is skipped just below.
            String sourceNum = null != value && value.length >= 1 ? value[0] : "";
            String operation = null != value && value.length >= 2 ? value[1] : "";
            if (StringUtils.isEmpty(sourceNum) || StringUtils.isEmpty(operation)) {
                continue;
            }
            map.computeIfAbsent(sourceNum, k -> new HashSet<>()).add(operation);
        }
        if (null == map || map.isEmpty()) {
            return;
        }
        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            // Runs in its own new transaction; any failure marks it for rollback, logs the
            // collected map as JSON and rethrows, so a partial cleanup across several entities is
            // not kept.
            try {
                Set<String> sourceNumSet = new HashSet<>(map.keySet());
                // One query fetches the plugin subscriptions of every source entity at once,
                // instead of one query per entity.
                Map<String, Map<String, Long[]>> sourceEntitySubscription = getSourceEntitySubscription(sourceNumSet);
                for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                    String sourceNum = entry.getKey();
                    Map<String, Long[]> existOperation = sourceEntitySubscription.get(sourceNum);
                    // An entity with no UgStdEvtListenPlugin subscription has nothing to delete.
                    if (null == existOperation || existOperation.isEmpty()) {
                        continue;
                    }
                    // 统一注册事件编码规则为 源单编码.事件类型，如：erm_traveler_req.add
                    Set<String> existOperationNum = existOperation.keySet();
                    for (String operation : entry.getValue()) {
                        deleteSubscription(sourceNum, operation, existOperation, existOperationNum, new ArrayList<>(10));
                    }
                }
            } catch (Exception ex) {
                // 事务回滚
                txHandle.markRollback();
                logger.error("EventCenterService_deleteUsrGrpEventData_error, map:{},",
                    StrUtil.fast2JsonString(map), ex);
                throw ex;
            }
        }
    }

    /**
     * 创建事件及订阅关系，并且删除原订阅数据
     *
     * @param sourceNum
     *            源单
     * @param newOperationKey
     *            要注册的动作
     * @param oldOperationKey
     *            原始动作
     */
    public static void createListenEvent(String sourceNum, String newOperationKey, String oldOperationKey) {
        // 如果动作未修改，不进行动作
        if (newOperationKey.equals(oldOperationKey)) {
            // An unchanged operation needs no work; newOperationKey must not be null, because
            // equals is called on it.
            return;
        }
        // 开启事务
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 需要刷新的Subscription数据
                List<Long> updateCacheIds = new ArrayList<>(10);
                // 统一注册事件编码规则为 源单编码.事件类型，如：erm_traveler_req.add
                Map<String, Long[]> existOperation = getSourceEntitySubscription(sourceNum);
                Set<String> existOperationNum = existOperation.keySet();
                // Removes the subscription of the old operation first, and only when no rule still
                // uses it; its id goes into updateCacheIds for the cache refresh.
                deleteSubscription(sourceNum, oldOperationKey, existOperation, existOperationNum, updateCacheIds);
                // 动作编号
                String eventNum = sourceNum + "." + newOperationKey;
                // 如现存订阅关系中包含新注册的编码，则直接跳过后续步骤
                if (existOperationNum.contains(eventNum)) {
                    // The new event already has a plugin subscription, so nothing more is created;
                    // the deletion above stays, since no rollback is marked.
                    return;
                }
                // Events of the entity are indexed by number, so an event that exists without a
                // plugin subscription is reused rather than created twice.
                DynamicObjectCollection events = QueryServiceHelper.query("evt_event", "id,number",
                    new QFilter[] {new QFilter("entity", "=", sourceNum)});
                Map<String, Long> existEventNum = new HashMap<>(16);
                for (DynamicObject event : events) {
                    Long id = event.getLong("id");
                    String number = event.getString("number");
                    existEventNum.put(number, id);
                }
                DynamicObject sourceEntity = BusinessDataServiceHelper.loadSingleFromCache("bos_entityobject",
                    "id,number,name", new QFilter[] {new QFilter("number", "=", sourceNum)});
                String entityName = sourceEntity.getString("name");
                String operationName = EventCenterService.getOperationName(sourceNum, newOperationKey);
                // 应用ID
                String appId = BizAppServiceHelp.getAppIdByFormNum(sourceNum);
                // 事件名称 如：会议详情.删除
                String eventName = entityName + "." + operationName;
                Long eventId;
                if (existEventNum.containsKey(eventNum)) {
                    eventId = existEventNum.get(eventNum);
                } else {
                    // 创建事件，存在则不用重复创建
                    Object[] eventInfo =
                        EventCenterService.createEvent(sourceNum, appId, operationName, newOperationKey,
                            eventNum, eventName);
                    eventId = (Long)eventInfo[0];
                }
                Long subscriptionId =
                    EventCenterService.createSubscription(eventId, eventNum, eventName);
                // The new subscription id joins any deleted one, so a single cache refresh covers
                // both.
                updateCacheIds.add(subscriptionId);
                EventCenterService.eventCacheHandle(updateCacheIds);
            } catch (Exception ex) {
                // 事务回滚
                txHandle.markRollback();
                logger.error(
                    "EventCenterService_createListenEvent_error, sourceNum:{}, newOperationKey:{}, oldOperationKey:{}",
                    sourceNum, newOperationKey, oldOperationKey, ex);
                throw ex;
            }
        }
    }

    /**
     * Derives the old event number, for example "erm_traveler_req" and "add" give
     * "erm_traveler_req.add". It acts only when the old key is non-empty and that number is among
     * the existing plugin subscriptions. A removed subscription's event cache is refreshed before
     * the delete, and its id is appended to updateCacheIds, which the caller owns.
     */
    public static void deleteSubscription(String sourceNum, String oldOperationKey, Map<String, Long[]> existOperation,
        Set<String> existOperationNum, List<Long> updateCacheIds) {
        // 统一注册事件编码规则为 源单编码.事件类型，如：erm_traveler_req.add
        String oldEventNum = sourceNum + "." + oldOperationKey;
        // 当存在原始操作时，进行原始数据删除
        if (StringUtils.isNotEmpty(oldOperationKey) && existOperationNum.contains(oldEventNum)) {
            // 未被其他数据引用，进行删除
            String sql = " SELECT count(1) FROM t_perm_usrgrprel_ruleent WHERE fsrcentity = ? and foper = ? ";
            // Counts the rule rows in the permission database that still use this source entity
            // and operation; no row gives 0.
            int count = DB.query(DBRoute.permission, sql, new Object[] {sourceNum, oldOperationKey}, rs -> {
                int result = 0;
                if (rs.next()) {
                    result = rs.getInt(1);
                    return result;
                }
                return result;
            });
            // Example: if two user groups sync from the same entity on "add" and one of them drops
            // it, the count is still 1, so the subscription stays.
            if (count == 0) {
                // 删除Subscription数据
                Long subscriptionId = existOperation.get(oldEventNum)[1];
                // 需要刷新缓存数据
                updateCacheIds.add(subscriptionId);
                // Refreshed before the delete: once deleted, eventCacheHandle can no longer read it.
                eventCacheHandle(Collections.singletonList(subscriptionId));
                DeleteServiceHelper.delete("evt_subscription",
                    new QFilter[] {new QFilter("id", "=", subscriptionId)});
            }
        }
    }

    public static Map<String, Long[]> getSourceEntitySubscription(String sourceNum) {
        // Only subscriptions whose service config mentions UgStdEvtListenPlugin are returned,
        // which are the ones createSubscription writes.
        String sql = " SELECT a.fid event_id, a.fnumber, b.fid subscription_id FROM t_evt_event a"
                + " INNER JOIN t_evt_subscription b ON a.fid = b.fevent"
                + " WHERE a.fentity = ? AND b.fserviceconfig LIKE '%kd.bos.permission.formplugin.plugin.eventcenter"
                + ".UgStdEvtListenPlugin%' ";
        return DB.query(DBRoute.workflow, sql, new Object[] {sourceNum}, new ResultSetHandler<Map<String, Long[]>>() {
            @Override
            public Map<String, Long[]> handle(ResultSet rs) throws Exception {
                Map<String, Long[]> result = new HashMap<>(16);
                while (rs.next()) {
                    // The key is the event number and the value is {eventId, subscriptionId}; if
                    // an event has several matching subscriptions, the row read last overwrites
                    // the others.
                    result.put(rs.getString(2), new Long[] {rs.getLong(1), rs.getLong(3)});
                }
                return result;
            }
        });
    }

    public static Map<String, Map<String, Long[]>> getSourceEntitySubscription(Set<String> sourceNumSet) {
        // An empty or null set returns an empty map without querying.
        if (null == sourceNumSet || sourceNumSet.isEmpty()) {
            return new HashMap<>(0);
        }
        SqlBuilder sb = new SqlBuilder();
        sb.append("SELECT a.fid event_id, a.fnumber, b.fid subscription_id, a.fentity FROM t_evt_event a");
        sb.append(" INNER JOIN t_evt_subscription b ON a.fid = b.fevent");
        // appendIn expands the set into an IN condition on the event's entity column.
        sb.appendIn(" WHERE a.fentity ", sourceNumSet.toArray());
        sb.append(
            " AND b.fserviceconfig LIKE '%kd.bos.permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin%' ");
        return DB.query(DBRoute.workflow, sb, new ResultSetHandler<Map<String, Map<String, Long[]>>>() {
            @Override
            public Map<String, Map<String, Long[]>> handle(ResultSet rs) throws Exception {
                Map<String, Map<String, Long[]>> result = new HashMap<>(16);
                while (rs.next()) {
                    // Rows are grouped by entity, and each group gets the same number-to-{eventId,
                    // subscriptionId} map as the single-entity version.
                    result.computeIfAbsent(rs.getString("fentity"), k -> new HashMap<>(8)).put(rs.getString("fnumber"),
                        new Long[] {rs.getLong("event_id"), rs.getLong("subscription_id")});
                }
                return result;
            }
        });
    }

    /**
     * 刷新订阅对应的事件缓存
     *
     * @param ids
     *            需要更新的订阅ID
     */
    public static void eventCacheHandle(List<Long> ids) {
        // Reads the event numbers of the given subscriptions, so ids that were already deleted
        // within this transaction may no longer match any row.
        DynamicObjectCollection savedSubscriptions = QueryServiceHelper.query("evt_subscription", "eventnumber",
            new QFilter[] {new QFilter("id", "in", ids)});
        // 按分组记录的事件编码
        Map<String, List<String>> needCachedEvtNums = new HashMap<>();
        // 事件对应编码
        List<String> eventNumList = new ArrayList<>(16);
        for (DynamicObject o : savedSubscriptions) {
            String evtNumber = o.getString("eventnumber");
            String groupNumber;
            // The group is the text before the first dot, for example "erm_traveler_req.add" gives
            // "erm_traveler_req"; a number without a dot falls into "defaultGroup".
            if (evtNumber.contains(".")) {
                groupNumber = evtNumber.split("\\.")[0];
            } else {
                groupNumber = "defaultGroup";
            }
            List<String> needRemovedEvent =
                needCachedEvtNums.computeIfAbsent(groupNumber, k -> new ArrayList<>());
            needRemovedEvent.add(evtNumber);
            // The group's cached event is removed once per subscription, so a group can be removed
            // repeatedly, and it is also added to eventNumList more than once.
            EvtCacheHelper.removeCacheEvent(groupNumber);
            eventNumList.add(groupNumber);
        }
        EvtCacheHelper.removeCacheSubscriptionMap(eventNumList);
        EvtCacheHelper.removeCacheEventMap(eventNumList);
        // Uses the "workflow" distributed sessionless cache, which holds the per-group sets filled
        // below.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
            "workflow", new DistributeCacheHAPolicy(true, true));
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        Set<Map.Entry<String, List<String>>> entrySet = needCachedEvtNums.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            // Example: account A and group "erm_traveler_req" give the key
            // "A.evt.cacheEvent.erm_traveler_req", and that group's event numbers are added to its
            // set.
            String deleteKey = String.format("%s.%s", sb, entry.getKey());
            cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
        }
    }

    /**
     * Builds an enabled, concurrent subscription with the retry error strategy and the number
     * "eventNum.executePlugin". Its service config names UgStdEvtListenPlugin, the class that
     * getSourceEntitySubscription filters on. The primary key is read after saving and returned.
     */
    private static Long createSubscription(Long eventId, String eventNum, String eventName) {
        DynamicObject opEventSubscrpObj = BusinessDataServiceHelper.newDynamicObject("evt_subscription");
        opEventSubscrpObj.set("event", eventId);
        opEventSubscrpObj.set("service", 904236026388547584L);
        opEventSubscrpObj.set("number", eventNum + ".executePlugin");
        opEventSubscrpObj.set("eventnumber", eventNum);
        opEventSubscrpObj.set("isconcurrent", "1");
        opEventSubscrpObj.set("status", "1");
        opEventSubscrpObj.set("errorstrategy", "retry");
        opEventSubscrpObj.set("servicenumber", "executePlugin");
        opEventSubscrpObj.set("name",
            eventName + ResManager.loadKDString(".自动同步", "EventCenterService_0", "bos-mservice-permission"));
        opEventSubscrpObj.set("ispreinsdata", "0");
        opEventSubscrpObj.set("ismodified", "1");
        opEventSubscrpObj.set("serviceconfig",
            "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"base\\\",\\\"class\\\":\\\"kd.bos"
                + ".permission.formplugin.plugin.eventcenter.UgStdEvtListenPlugin\\\"}\"}");
        SaveServiceHelper.save(ArrayUtils.toArray(new DynamicObject[] {opEventSubscrpObj}));
        return (Long)opEventSubscrpObj.getPkValue();
    }

    /**
     * Saves an enabled "operate"-scene event for the entity and operation, using eventNum as both
     * number and displayed number and eventName as both name and description.
     */
    private static Object[] createEvent(String entityNum, String appId,
        String operationName, String operationKey, String eventNum, String eventName) {
        DynamicObject opEventObj = BusinessDataServiceHelper.newDynamicObject("evt_event");
        opEventObj.set("type", "cosmic");
        opEventObj.set("entity", entityNum);
        opEventObj.set("source", appId);
        opEventObj.set("operation", operationName);
        opEventObj.set("opernumber", operationKey);
        opEventObj.set("scene", "operate");
        opEventObj.set("numberview", eventNum);
        opEventObj.set("number", eventNum);
        opEventObj.set("name", eventName);
        opEventObj.set("description", eventName);
        opEventObj.set("status", "1");
        opEventObj.set("ismodified", "1");
        opEventObj.set("ispreinsdata", "0");
        SaveServiceHelper.save(ArrayUtils.toArray(new DynamicObject[] {opEventObj}));
        // Returns {primary key, number}; createListenEvent uses only the key.
        return new Object[] {opEventObj.getPkValue(), opEventObj.getString("number")};
    }

    /**
     * Scans the entity's operation metadata for a matching key and returns that operation's
     * localized name as a string; the result is null when the key is empty or no operation
     * matches.
     */
    public static String getOperationName(String entityNum, String operationKey) {
        String operationName = null;
        List<Map<String, Object>> operationList = EntityMetadataCache.getDataEntityOperate(entityNum);
        if (StringUtils.isNotEmpty(operationKey)) {
            for (Map<String, Object> operationInfo : operationList) {
                String key = (String)operationInfo.get("key");
                if (key.equals(operationKey)) {
                    Map operationDesc = (Map)operationInfo.get("name");
                    // The name map is serialized to JSON and read back, which turns it into a
                    // LocaleString.
                    LocaleString operationLocaleName = (LocaleString)SerializationUtils.fromJsonString(
                        SerializationUtils.toJsonString(operationDesc), LocaleString.class);
                    operationName = operationLocaleName.toString();
                    break;
                }
            }
        }
        return operationName;
    }

}
