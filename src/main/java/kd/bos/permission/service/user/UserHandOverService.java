/*
 * Maintains user handover records, in which source users are handed over to a target user, and the
 * derived handover paths that widen a target's user filters. beforeSaveCheck validates a proposed
 * batch and returns the records to create as JSON. After a save or delete, afterMainEntitySave and
 * afterDel diff the records before and after, rewrite each affected target's path row under a
 * distributed lock, and write a permission log. Paths live in t_user_handover_path as one row per
 * target, with items split by | and the user ids in each item split by commas. replaceUserHandOver
 * reads those paths through a per-user cache, which each rewrite clears for the affected targets,
 * to turn the two compare types registered by addCustomCompareType into IN or NOT IN lists of user
 * ids.
 */
package kd.bos.permission.service.user;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SingleOrgContextHelper;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.NumberUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.common.util.PermReentrantLockUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.user.handover.GetUserHandOverReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterDelReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverAfterSaveReq;
import kd.bos.permission.model.perm.req.user.handover.UserHandOverBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.model.perm.user.UserHandOver;
import kd.bos.permission.service.CommonService;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 交接
 */
@SdkInternal
public class UserHandOverService extends CommonService implements IPermExt {

    /**
     * Shared logger for warnings from the save, delete, permission log and cache paths; failures
     * it records are either rethrown or replaced by empty results, depending on the caller.
     */
    private final static Log logger = LogFactory.getLog(UserHandOverService.class);

    /**
     * 保存交接--初步前置校验
     *
     * @param reqOri
     * @return
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq reqOri) {

        // A null request fails here, before the cast below could be reached.
        if (null == reqOri) {
            return PermCheckResp.fail(ConstantsHelper.getInParaNull("reqOri"));
        }

        // A request of any other subtype fails this cast with a ClassCastException instead of a
        // check result.
        UserHandOverBeforeSaveCheckReq req = (UserHandOverBeforeSaveCheckReq) reqOri;

        String[] fromUserArr = req.getFromUser();
        // Source users arrive as id strings; a null or empty array fails with message
        // UserHandOverService_0 before anything else is checked.
        if (null == fromUserArr || Objects.equals(0, fromUserArr.length)) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_0", "bos-mservice-permission", new Object[0]));
        }

        String toUserStr = req.getToUser();

        if (StringUtils.isEmpty(toUserStr)) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_1", "bos-mservice-permission", new Object[0]));
        }

        // The limit of 20 sources applies only when the request asks for it, so a caller without
        // isFromUerLimit may pass any number of sources.
        if (req.isFromUerLimit() && fromUserArr.length > 20) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_2", "bos-mservice-permission", new Object[0]));
        }

        // Each id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
        // out of this method, and repeated ids collapse into one entry.
        Set<Long> fromUserIdSet = Arrays.stream(fromUserArr).map(Long::valueOf).collect(Collectors.toSet());

        Set<Long> fromUserIdF7Range = null;

        boolean hasCountFromUserF7Range = req.isHasCountFromUserF7Range();
        if (hasCountFromUserF7Range) { // 已统计F7范围时直接使用传入的id集合
            fromUserIdF7Range = null == req.getFromUserIdF7Range() ? new HashSet<>(0) : req.getFromUserIdF7Range();
        } else {
            // Otherwise the range is queried with the same filters the user picker uses, narrowed
            // to the requested ids, so the result holds only those requested users the current
            // user may pick.
            List<QFilter> fromUserCustomFilterList = null == req.getFromUserCustomFilterList() ? new ArrayList<>(0) : req.getFromUserCustomFilterList();
            fromUserIdF7Range = UserHandOverService.getFromUserIdF7Range(fromUserCustomFilterList, fromUserIdSet);
        }

        // Any requested source outside the range fails the whole check; for example sources {11,
        // 12} with range {11} leave {12}, and the check fails.
        Set<Long> noPermFromUser = ListUtil.removeAll(fromUserIdSet, fromUserIdF7Range);
        if (null != noPermFromUser && !noPermFromUser.isEmpty()) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_3", "bos-mservice-permission", new Object[0]));
        }

        // The target id is parsed only after the sources pass, so a non-numeric target string
        // throws NumberFormatException here rather than returning a failure.
        Long toUserId = Long.valueOf(toUserStr);

        PermCommonUtil.checkRobots(toUserId, ResManager.getKDString("UserHandOverService_9", "bos-mservice-permission", new Object[0]));

        // Handing a user over to itself is rejected.
        if (fromUserIdSet.contains(toUserId)) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_4", "bos-mservice-permission", new Object[0]));
        }

        List<Object> strList = new ArrayList<>(10);

        // Existing records are fetched for all sources against this one target in a single query,
        // keyed by source|target, so each source below costs one map lookup.
        Map<String, UserHandOver> userHandOverMap = getUniqueUserHandOverMap(

                PermBuilder.of(GetUserHandOverReq::new)
                        .with((given0, given1) -> given0.setFromUserIdSet(given1), fromUserIdSet)
                        .with((given0, given1) -> given0.setToUserIdSet(given1), ListUtil.newHashSet(new Long[]{toUserId}))
                        .build()

        );

        for (Long fromUserId : fromUserIdSet) {

            // The key format must match the source|target key built in getUniqueUserHandOverMap,
            // or existing pairs would never be found.
            UserHandOver userHandOver = userHandOverMap.get(fromUserId + "|" + toUserId);
            // At most five duplicate pairs are described; further duplicates still fail the check
            // but are not listed in the message.
            if (null != userHandOver && strList.size() < 5) {
                strList.add(ResManager.getKDString("UserHandOverService_5", "bos-mservice-permission", new Object[]{userHandOver.getFromUserName(), userHandOver.getToUserName()}));
            }
        }

        if (strList.size() > 0) {
            return PermCheckResp.fail(ResManager.getKDString("UserHandOverService_6", "bos-mservice-permission", new Object[]{ConstantsHelper.getDesc_MultiItems(strList)}));
        }

        // Each source becomes one new record for the target, sharing the current user as creator
        // and one timestamp, and the list is returned as JSON in the ok response for the caller to
        // save.
        List<UserHandOver> list = new ArrayList<>(fromUserIdSet.size());
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        UserHandOver one = null;
        for (Long fromUserId : fromUserIdSet) {
            one = new UserHandOver();
            one.setFromUserId(fromUserId);
            one.setToUserId(toUserId);
            one.setCreatorId(String.valueOf(currUserId));
            one.setCreateTime(curTime);
            list.add(one);
        }

        return PermCheckResp.ok(null, SerializationUtils.toJsonString(list));
    }

    /*
     * 获取当前登录用户可选的被交接人员id
     * */
    public static Set<Long> getFromUserIdF7Range(List<QFilter> fromUserCustomFilterList, Set<Long> fromUserIdSet) {
        // Only the ids of the picker query are kept; the names and numbers it loads are dropped.
        Map<Long, PermUser> fromUserF7Range = getFromUserF7Range(fromUserCustomFilterList, fromUserIdSet);
        return null == fromUserF7Range.keySet() ? new HashSet<>(0) : fromUserF7Range.keySet();
    }

    /**
     * 获取被交接人员的范围--F7选人界面一样
     *
     * @param fromUserSet
     * @return
     */
    private static Map<Long, PermUser> getFromUserF7Range(List<QFilter> fromUserCustomFilterList, Set<Long> fromUserSet) {
        // Passing null as the field prefix makes the filters refer to bos_user's own columns.
        List<QFilter> allFilter = getFromUserQfilter(fromUserCustomFilterList, fromUserSet, null);

        // Only users matching every filter in the list are returned; with an empty source set no
        // id filter is added and the result covers every pickable user.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHandOverService.getFromUserF7Range", "bos_user", "id, name, number",
                allFilter.toArray(allFilter.toArray(new QFilter[allFilter.size()])),
                ""
        )) {

            Map<Long, PermUser> usersById = new HashMap<>(8);
            PermUser one = null;
            while (ds.hasNext()) {
                Row row = ds.next();

                one = new PermUser(row.getLong("id"), row.getString("number"), row.getString("name"));

                // Rows are keyed by user id, so a user read twice keeps the values of the last
                // row.
                usersById.put(row.getLong("id"), one);
            }
            return usersById;
        }
    }

    /**
     * Builds the filter list of the handover user picker, prefixing each generated property with
     * userField and a dot so the same rules work through a reference field; for example userField
     * bd_from turns id into bd_from.id, while a null or empty userField leaves properties bare.
     */
    public static List<QFilter> getFromUserQfilter(List<QFilter> fromUserCustomFilterList, Set<Long> fromUserSet, String userField) {

        if (StringUtils.isEmpty(userField)) {
            userField = "";
        } else {
            userField = userField + ".";
        }
        // M-1) 基于被用户集合过滤
        List<QFilter> allFilter = new ArrayList<>(10);
        // A null or empty source set adds no id restriction, widening the query to every user the
        // other filters allow.
        if (null != fromUserSet && !fromUserSet.isEmpty()) {
            allFilter.add(new QFilter(userField + "id", "in", fromUserSet));
        }

        // M-2) 基于用户管理员交接人可用范围过滤自身的权限，不允许打破
        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        long currUserId = RequestContext.get().getCurrUserId();
        // The admin-charge restriction applies only when that option is on and the current user is
        // an admin user; the filter obtained for the org admin list is re-pointed at the prefixed
        // property so it also works through the reference field.
        if (enableJustShowAdminCharged && AdminUserCache.isAdminUser(String.valueOf(currUserId))) {
            ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);//设置组织管理员
            QFilter adminChargeUsersFilter = UserUtils.getAdminChargeUsersFilter(currUserId, lsp, null);
            if (null != adminChargeUsersFilter) {
                String property = adminChargeUsersFilter.getProperty();
                adminChargeUsersFilter.__setProperty(userField + property);
                allFilter.add(adminChargeUsersFilter);
            }
        }


        // M-3) 排除内置账号
        allFilter.add(new QFilter(userField + "id", "not in", ListUtil.newHashSet(new Long[]{1L, 2L, 3L, 10L})));

        // M-4) 排除用户类型为6的账号
        allFilter.add(new QFilter(userField + "usertype", "!=", "6"));

        boolean hasCustomEnableFilter = false;

        // Custom filters are appended unchanged, without the userField prefix, so callers using a
        // prefix must already give them full property paths.
        fromUserCustomFilterList = null == fromUserCustomFilterList ? new ArrayList<>(0) : fromUserCustomFilterList;
        for (QFilter qFilter : fromUserCustomFilterList) {
            String property = qFilter.getProperty();

            if (Objects.equals("enable", property)) {
                hasCustomEnableFilter = true;
            }

            allFilter.add(qFilter);
        }

        return allFilter;
    }

    /**
     * get user hand over map,
     * unique key: fromUser|toUser
     *
     * @param req
     * @return
     */
    public static Map<String, UserHandOver> getUniqueUserHandOverMap(GetUserHandOverReq req) {

        // A request with no criteria yields no filters, so the query reads every handover record.
        List<QFilter> filterList = getFilter(req);

        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHandOverService.getUniqueUserHandOverMap", "user_handover",
                "id, bd_from_id, bd_from.number, bd_from.name, " +
                        " bd_to_id, bd_to.number, bd_to.name",
                filterList.toArray(new QFilter[filterList.size()])
                , ""
        )) {

            Map<String, UserHandOver> result = new HashMap<>(8);

            UserHandOver one = null;

            while (ds.hasNext()) {
                Row row = ds.next();
                Long bdFromId = row.getLong("bd_from_id");
                String bdFromNum = row.getString("bd_from.number");
                String bdFromName = row.getString("bd_from.name");

                Long bdToId = row.getLong("bd_to_id");
                String bdToNum = row.getString("bd_to.number");
                String bdToName = row.getString("bd_to.name");

                // The record carries only ids, numbers and names; creator and create time stay
                // unset.
                one = PermBuilder.of(UserHandOver::new)
                        .with(UserHandOver::setFromUserId, bdFromId)
                        .with(UserHandOver::setFromUserNum, bdFromNum)
                        .with(UserHandOver::setFromUserName, bdFromName)
                        .with(UserHandOver::setToUserId, bdToId)
                        .with(UserHandOver::setToUserNum, bdToNum)
                        .with(UserHandOver::setToUserName, bdToName)
                        .build();

                // The key is source|target; if several records share a pair, the last row read
                // replaces earlier ones.
                result.put(bdFromId + "|" + bdToId, one);
            }

            return result;
        }
    }

    /**
     * 获取交接-用户维度分组
     *
     * @return
     */
    public static Map<Long, Set<UserHandOver>> getUserHandOverMap(GetUserHandOverReq req, String retKey) {
        // retKey picks the grouping: from groups by source id, to by target id, fid by record id;
        // any other value still reads every row but leaves the map empty.
        List<QFilter> filterList = getFilter(req);

        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHandOverService.getUserHandOverMap", "user_handover",
                "id, bd_from_id, bd_from.number, bd_from.name, " +
                        " bd_to_id, bd_to.number, bd_to.name, createtime",
                filterList.toArray(new QFilter[filterList.size()])
                , ""
        )) {

            Map<Long, Set<UserHandOver>> result = new HashMap<>(8);

            UserHandOver one = null;

            while (ds.hasNext()) {
                Row row = ds.next();
                Long bdFromId = row.getLong("bd_from_id");
                String bdFromNum = row.getString("bd_from.number");
                String bdFromName = row.getString("bd_from.name");

                Long bdToId = row.getLong("bd_to_id");
                String bdToNum = row.getString("bd_to.number");
                String bdToName = row.getString("bd_to.name");

                Timestamp createtimeStamp = row.getTimestamp("createtime");
                // A missing create time stays null rather than failing the conversion.
                Date createtime = null == createtimeStamp ? null : new Date(createtimeStamp.getTime());

                one = PermBuilder.of(UserHandOver::new)
                        .with(UserHandOver::setFromUserId, bdFromId)
                        .with(UserHandOver::setFromUserNum, bdFromNum)
                        .with(UserHandOver::setFromUserName, bdFromName)
                        .with(UserHandOver::setToUserId, bdToId)
                        .with(UserHandOver::setToUserNum, bdToNum)
                        .with(UserHandOver::setToUserName, bdToName)
                        .with(UserHandOver::setCreateTime, createtime)
                        .build();

                if (Objects.equals("from", retKey)) {
                    result.computeIfAbsent(bdFromId, k -> new HashSet<>(8)).add(one);
                } else if (Objects.equals("to", retKey)) {
                    result.computeIfAbsent(bdToId, k -> new HashSet<>(8)).add(one);
                } else if (Objects.equals("fid", retKey)) {
                    result.computeIfAbsent(row.getLong("id"), k -> new HashSet<>(8)).add(one);
                }
            }

            return result;
        }
    }

    /**
     * Returns the matching records as a set without create time, the form used for the before and
     * after snapshots in afterMainEntitySave and afterDel.
     */
    public static Set<UserHandOver> getUserHandOverSet(GetUserHandOverReq req) {

        List<QFilter> filterList = getFilter(req);

        try (DataSet ds = QueryServiceHelper.queryDataSet("UserHandOverService.getUserHandOverSet", "user_handover",
                "id, bd_from_id, bd_from.number, bd_from.name, " +
                        " bd_to_id, bd_to.number, bd_to.name",
                filterList.toArray(new QFilter[filterList.size()])
                , ""
        )) {

            Set<UserHandOver> result = new HashSet<>(8);

            UserHandOver one = null;

            while (ds.hasNext()) {
                Row row = ds.next();
                Long bdFromId = row.getLong("bd_from_id");
                String bdFromNum = row.getString("bd_from.number");
                String bdFromName = row.getString("bd_from.name");

                Long bdToId = row.getLong("bd_to_id");
                String bdToNum = row.getString("bd_to.number");
                String bdToName = row.getString("bd_to.name");

                one = PermBuilder.of(UserHandOver::new)
                        .with(UserHandOver::setFromUserId, bdFromId)
                        .with(UserHandOver::setFromUserNum, bdFromNum)
                        .with(UserHandOver::setFromUserName, bdFromName)
                        .with(UserHandOver::setToUserId, bdToId)
                        .with(UserHandOver::setToUserNum, bdToNum)
                        .with(UserHandOver::setToUserName, bdToName)
                        .build();

                result.add(one);
            }

            return result;
        }

    }

    /**
     * Turns the request into one query filter per non-empty criterion; a null request is replaced
     * with an empty one, so no filter is produced and every record matches.
     */
    private static List<QFilter> getFilter(GetUserHandOverReq req) {
        if (null == req) {
            req = new GetUserHandOverReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);

        // M-0) 单据ids
        Set<String> mainIdSet = req.getMainIdSet();
        if (CollectionUtils.isNotEmpty(mainIdSet)) {
            // Record ids arrive as strings and are parsed to longs, so a non-numeric id throws
            // NumberFormatException.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }

        // M-1) from user ids
        Set<Long> fromUserIdSet = req.getFromUserIdSet();
        if (CollectionUtils.isNotEmpty(fromUserIdSet)) {
            filterList.add(new QFilter("bd_from", "in", fromUserIdSet));
        }

        // M-2) from user num
        Set<String> fromUserNumSet = req.getFromUserNumSet();
        if (CollectionUtils.isNotEmpty(fromUserNumSet)) {
            // Source numbers are resolved to user ids first; if none resolve, no filter is added,
            // so the criterion is dropped rather than matching nothing.
            Map<String, Set<User>> userMap = UserHelper.getUserMap(fromUserNumSet, "number");

            Set<Long> collect = userMap.values().stream().flatMap(Collection::stream).map(User::getFid).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(collect)) {
                filterList.add(new QFilter("bd_from", "in", collect));
            }
        }

        // Target ids and numbers follow the same rules as source ids and numbers, filtering on
        // bd_to.
        Set<Long> toUserIdSet = req.getToUserIdSet();
        if (CollectionUtils.isNotEmpty(toUserIdSet)) {
            filterList.add(new QFilter("bd_to", "in", toUserIdSet));
        }

        Set<String> toUserNumSet = req.getToUserNumSet();
        if (CollectionUtils.isNotEmpty(toUserNumSet)) {
            Map<String, Set<User>> userMap = UserHelper.getUserMap(toUserNumSet, "number");
            Set<Long> collect = userMap.values().stream().flatMap(Collection::stream).map(User::getFid).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(collect)) {
                filterList.add(new QFilter("bd_to", "in", collect));
            }
        }

        return filterList;
    }

    /**
     * 保存后置处理
     *
     * @param reqOri
     * @return
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        // Any failure, including an unreadable snapshot or a database error, is logged and
        // rethrown as KDBizException carrying the original message.
        try {
            UserHandOverAfterSaveReq req = (UserHandOverAfterSaveReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet(); //变动的单据id
            // Without changed record ids there is nothing to diff, so no path or log work happens.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 1: 保存前的数据
            Set<UserHandOver> preData = new HashSet<>(8);
            // The pre-save snapshot is a compressed JSON set of UserHandOver; when it is absent,
            // every record found after the save counts as added.
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                preDataMapStr = StrUtil.uncompress(preDataMapStr);
                preData.addAll(new ObjectMapper().readValue(preDataMapStr, new TypeReference<HashSet<UserHandOver>>() {
                }));
            }

            // 2: 保存后的数据
            Set<UserHandOver> afterData = getUserHandOverSet(new GetUserHandOverReq(mainIdSet, null, null, null, null, null));

            // 3： 删除和新增的集合
            Set<UserHandOver> delSet = ListUtil.removeAll(preData, afterData);
            // delSet holds records present before but not after, addSet the reverse; a record the
            // save left unchanged appears in neither, and its paths are not touched.
            Set<UserHandOver> addSet = ListUtil.removeAll(afterData, preData);

            // M-1) 更新到DB
            updateHandOverPath(delSet, addSet);

            // M-2) user hand over to perm log
            saveOrDel2PermLog(req, delSet, addSet);

            // The extension hook runs only after paths and log are written, and an exception from
            // it is also wrapped as KDBizException.
            super.afterMainEntitySaveExt(req);

        } catch (Exception e) {
            logger.warn("UserHandOverService_afterMainEntitySave_error.", e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * 更新交接路径--同步更新
     *
     * @param delSet 删除集合
     * @param addSet 新增集合
     */
    private static void updateHandOverPath(Set<UserHandOver> delSet, Set<UserHandOver> addSet) {
        // When both sets are null or empty the method returns without taking any lock.
        if ((null == delSet || delSet.isEmpty()) && (null == addSet || addSet.isEmpty())) {
            return;
        }

        if (null != delSet && !delSet.isEmpty()) {

            // Removals are applied before additions, so additions are merged into path rows that
            // already lack the removed pairs.
            for (UserHandOver handOver : delSet) {
                updateHandOverPathLock(handOver, false);
            }
        }

        if (null != addSet && !addSet.isEmpty()) {

            for (UserHandOver handOver : addSet) {
                updateHandOverPathLock(handOver, true);
            }
        }
    }

    // M-1) 基于交接对象加锁，相同的交接对象逐个处理
    private static void updateHandOverPathLock(UserHandOver one, boolean isAdd) {
        if (null == one) {
            return;
        }
        Long toUserId = one.getToUserId();

        DLock lock = null;
        try {
            // Each add or delete reads, edits and fully replaces the target's single path row, so
            // the lock keeps two writers for the same target from overwriting each other;
            // different targets use different locks.
            lock = DLock.create("perm/UserHandOverService/updateHandOverPathLock/" + toUserId);
            lock.lock();

            if (isAdd) {
                addUserHandOverSet2DB(ListUtil.newHashSet(new UserHandOver[]{one}));
            } else {
                delUserHandOverSet2DB(ListUtil.newHashSet(new UserHandOver[]{one}));
            }
        } finally {
            // The lock is released even if the write throws, and the exception still reaches the
            // caller.
            if (null != lock) {
                lock.unlock();
            }
        }
    }

    /**
     * Removes every path item of a target that ends in a deleted source,target pair and stores
     * what remains of the row.
     */
    private static void delUserHandOverSet2DB(Set<UserHandOver> delSet) {
        if (null == delSet || delSet.isEmpty()) {
            return;
        }

        Set<Long> toUserIdSet = new HashSet<>(8);

        // M-1) fromUserId,toUserId映射关系
        Map<Long, Set<Long>> del_toFromSetMap = new HashMap<>(8);

        // Deleted pairs are grouped by target, so a target losing several sources has its row read
        // and rewritten once.
        delSet.stream().forEach(x -> {
            Long fromUserId = x.getFromUserId();
            Long toUserId = x.getToUserId();
            toUserIdSet.add(toUserId);
            del_toFromSetMap.computeIfAbsent(toUserId, k -> new HashSet<>(8)).add(fromUserId);
        });

        // M-2) 获取路径
        Map<Long, String> pathsMap = getPathsForUsers(toUserIdSet);

        // M-3) 移除路径中fromUserId,toUserId交接关系
        Map<Long, String> toUserNewPathMap = new HashMap<>(del_toFromSetMap.size());

        for (Map.Entry<Long, Set<Long>> add_toFromSet : del_toFromSetMap.entrySet()) {
            Long toUserId = add_toFromSet.getKey();
            Set<Long> fromUserIdSet = add_toFromSet.getValue();
            if (null == toUserId || null == fromUserIdSet || fromUserIdSet.isEmpty()) {
                continue;
            }
            String toPathsStr = pathsMap.get(toUserId);

            // A target with no stored paths has nothing to remove and gets no map entry, so its
            // row is left as it is.
            if (StringUtils.isEmpty(toPathsStr)) {
                continue;
            }

            // For example, paths 3,5,7|5,7|9,7 with source 5 removed from target 7 lose 3,5,7 and
            // 5,7 because both end in 5,7, leaving 9,7.
            List<String> allPaths = new ArrayList<>(Arrays.asList(toPathsStr.split("\\|"))); // 当前所有路径
            List<String> remainingPaths = new ArrayList<>(10); // 删除后剩余的路径

            // 遍历所有路径，移除 fromUserIdSet -> toUserId 的路径
            for (String path : allPaths) {
                boolean shouldRemove = false;

                for (Long fromUserId : fromUserIdSet) {
                    String checkPath = fromUserId + "," + toUserId;
                    if (path.endsWith("," + checkPath) || path.equals(checkPath)) {
                        shouldRemove = true;
                        break;
                    }
                }

                if (!shouldRemove) {
                    remainingPaths.add(path);
                }
            }

            // 更新路径列表
            String newPathsStr = String.join("|", remainingPaths);
            // If nothing remains, an empty string goes into the map, which saveHandOverPaths
            // treats as deleting the target's row without inserting a new one.
            toUserNewPathMap.put(toUserId, newPathsStr);
        }

        // M-4) 保存到DB
        saveHandOverPaths(toUserNewPathMap);
    }

    /**
     * Extends each target's path row with the chains that now reach it through each added source.
     */
    private static void addUserHandOverSet2DB(Set<UserHandOver> addSet) {

        if (null == addSet || addSet.isEmpty()) {
            return;
        }

        Set<Long> addAllUserIdSet = new HashSet<>(8);

        Map<Long, Set<Long>> add_toFromSetMap = new HashMap<>(8);

        addSet.stream().forEach(x -> {
            Long fromUserId = x.getFromUserId();
            Long toUserId = x.getToUserId();
            // Sources are collected along with targets because a target's new items are built from
            // each source's own inbound paths.
            addAllUserIdSet.add(fromUserId);
            addAllUserIdSet.add(toUserId);
            // Added pairs are grouped by target, so each target's row is rebuilt once for all its
            // new sources.
            add_toFromSetMap.computeIfAbsent(toUserId, k -> new HashSet<>(8)).add(fromUserId);
        });

        // M-1) 获取所有路径
        Map<Long, String> pathsMap = getPathsForUsers(addAllUserIdSet);

        // M-2) 合并所有路径
        Map<Long, String> toUserNewPathMap = new HashMap<>(add_toFromSetMap.size());
        for (Map.Entry<Long, Set<Long>> add_toFromSet : add_toFromSetMap.entrySet()) {
            Long toUserId = add_toFromSet.getKey();
            Set<Long> fromUserIdSet = add_toFromSet.getValue();
            if (null == toUserId || null == fromUserIdSet || fromUserIdSet.isEmpty()) {
                continue;
            }

            // M-2.1) toUserId的路径
            List<String> newPaths = generateNewPaths(pathsMap, fromUserIdSet, toUserId);

            String newPathsStr = String.join("|", newPaths);

            toUserNewPathMap.put(toUserId, newPathsStr);
        }

        // M-3) 保存新路径
        saveHandOverPaths(toUserNewPathMap);
    }

    /**
     * Builds a target's full path list: its existing items first, then for each source either that
     * source's inbound items extended with the target, or the direct item source,target when the
     * source has no stored paths.
     */
    private static List<String> generateNewPaths(Map<Long, String> pathsMap, Set<Long> fromUserIdSet, Long toUserId) {
        List<String> newPaths = new ArrayList<>(10);
        // newPathsSet mirrors newPaths so the direct item can be skipped when it is already
        // present.
        Set<String> newPathsSet = new HashSet<>(8);

        String toPathsStr = pathsMap.get(toUserId);
        if (toPathsStr != null) {
            List<String> list = Arrays.asList(toPathsStr.split("\\|"));
            newPaths.addAll(list);
            newPathsSet.addAll(list);
        }

        for (Long fromUserId : fromUserIdSet) {
            String fromPathsStr = pathsMap.get(fromUserId);

            if (fromPathsStr != null) {
                String[] fromPaths = fromPathsStr.split("\\|");

                for (String path : fromPaths) {
                    // For example, source 5 with stored paths 3,5 handed to target 7 adds 3,5,7;
                    // no separate 5,7 item is added, since 5 already appears in that chain.
                    newPaths.add(path + "," + toUserId);
                    newPathsSet.add(path + "," + toUserId);
                }

            } else {
                String directPath = fromUserId + "," + toUserId;
                // Only a source without inbound paths yields the plain pair, for example source 5
                // to target 7 gives 5,7, and it is not added twice.
                if (newPathsSet.contains(directPath)) {
                    continue;
                }
                newPaths.add(directPath);
                newPathsSet.add(directPath);
            }
        }

        return newPaths;
    }

    /**
     * 到目标用户的的交接路径入DB
     *
     * @param toUserNewPathMap
     */
    private static void saveHandOverPaths(Map<Long, String> toUserNewPathMap) {
        // An empty map means no target changed, so neither the table nor the cache is touched.
        if (null == toUserNewPathMap || toUserNewPathMap.isEmpty()) {
            return;
        }

        // Every target in the map has its row deleted first, even when its new path is empty, so
        // the insert below replaces the row rather than merging with it.
        Set<Long> delToUserIdSet = toUserNewPathMap.keySet(); // 先删除，再插入(直接覆盖)

        if (null != delToUserIdSet && !delToUserIdSet.isEmpty()) {
            DB.execute(DBRoute.basedata, new SqlBuilder()
                    .append("delete from t_user_handover_path")
                    .appendIn(" where fto", delToUserIdSet.toArray()));

            // 清除变动用户的缓存
            String cacheType = CacheMrg.getType4HandOverToMeUserids();

            // The cached id sets of the affected targets are cleared so getAllHandOverToMeUserIds
            // rebuilds them from the new rows on the next read.
            String[] cacheKeyArr = delToUserIdSet.stream().map(String::valueOf).toArray(String[]::new);

            CacheMrg.clearCache(cacheType, cacheKeyArr);
        }

        // M-1) 基于交接对象保存
        List<Object[]> insertParamList = new ArrayList<>(10);

        // One id is reserved per target; targets with an empty path are skipped and idx advances
        // only on insert, so unused ids remain at the end of the array.
        long[] fidArr = DB.genLongIds("t_user_handover_path", toUserNewPathMap.size());
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        int idx = 0;
        for (Map.Entry<Long, String> toUserNewPath : toUserNewPathMap.entrySet()) {
            Long toU = toUserNewPath.getKey();
            String path = toUserNewPath.getValue();

            // A target whose path became empty gets no new row, which leaves it with no handover
            // paths.
            if (null == toU || StringUtils.isEmpty(path)) {
                continue;
            }

            insertParamList.add(new Object[]{fidArr[idx], toU, path, Long.valueOf(currUserId), curTime});
            idx++;
        }

        if (null != insertParamList && !insertParamList.isEmpty()) {

            String sql = "insert into t_user_handover_path" +
                    "(fid, fto, ffrompath, fcreatorid, fcreatetime) values(?, ?, ?, ?, ?)";

            // All rows are inserted in one batch on the basedata route, with the current user and
            // time as creator and create time.
            DB.executeBatch(DBRoute.basedata, sql, insertParamList);

        }
    }

    /**
     * 获取指定用户的交接路径
     *
     * @param userIdSet
     * @return
     */
    private static Map<Long, String> getPathsForUsers(Set<Long> userIdSet) {
        // A null or empty id set returns an empty map without querying.
        if (null == userIdSet || userIdSet.isEmpty()) {
            return new HashMap<>(0);
        }

        List<Object> paramList = new ArrayList<>(10);

        StringBuilder sql = new StringBuilder();
        sql.append("select fto, ffrompath ");
        sql.append(" from t_user_handover_path where 1=1 ");

        // The ids are bound as parameters through SqlUtil.wrapInParam, which fills paramList; the
        // 1=1 base lets the in clause be appended only when it is not empty.
        String inStr = SqlUtil.wrapInParam(userIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);

        if (StringUtils.isNotEmpty(inStr)) {
            sql.append(" and fto in (").append(inStr).append(") ");
        }

        return DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<Long, String>>() {

            @Override
            public Map<Long, String> handle(ResultSet rs) throws Exception {

                Map<Long, String> result = new HashMap<>(8);
                /*
                 * |分割，每一个路径item以,分隔用户id
                 * 从id2可以交接给id1(目的用户),则id2,id1就是一个路径item, 一个路径可以有多个路径item
                 *
                 * */
                while (rs.next()) {
                    Long fto = rs.getLong("fto");

                    String ffrompath = rs.getString("ffrompath");

                    // Rows with an empty path are skipped, so a user without paths is absent from
                    // the map rather than mapped to an empty string.
                    if (StringUtils.isEmpty(ffrompath)) {
                        continue;
                    }

                    // If several rows exist for one target, the last row read wins.
                    result.put(fto, ffrompath);
                }

                return result;
            }
        });
    }

    /**
     * Mirrors afterMainEntitySave for deletions: the pre-delete snapshot is diffed against the
     * records still found for the deleted ids, and the removed pairs are stripped from their
     * targets' paths.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            UserHandOverAfterDelReq req = (UserHandOverAfterDelReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet(); //变动的单据id
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // 1: 删除前的数据
            Set<UserHandOver> preData = new HashSet<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                preDataMapStr = StrUtil.uncompress(preDataMapStr);
                preData.addAll(new ObjectMapper().readValue(preDataMapStr, new TypeReference<HashSet<UserHandOver>>() {
                }));
            }

            // 2: 删除后的数据
            Set<UserHandOver> afterData = getUserHandOverSet(new GetUserHandOverReq(mainIdSet, null, null, null, null, null));

            // 3： 删除和新增的集合
            Set<UserHandOver> delSet = ListUtil.removeAll(preData, afterData);
            // Records gone after deletion land in delSet; addSet only receives records that exist
            // now but were absent from the snapshot.
            Set<UserHandOver> addSet = ListUtil.removeAll(afterData, preData);

            // M-1) 更新到DB
            updateHandOverPath(delSet, addSet);

            // M-2) user hand over to perm log
            saveOrDel2PermLog(req, delSet, addSet);

            // Failures here and above are logged and rethrown as KDBizException, just as on save.
            super.afterDelExt(req);

        } catch (Exception e) {
            logger.warn("UserHandOverService_afterDel_error.", e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * Writes one permission log entry describing the diff; any error is logged and swallowed, so a
     * logging failure never fails the save or delete that called it.
     */
    private static void saveOrDel2PermLog(PermOperationReq permOperationReq, Set<UserHandOver> delSet, Set<UserHandOver> addSet) {
        try {
            // An empty diff, disabled permission logging, a missing log request or no record ids
            // each skip the log.
            if ((null == delSet || delSet.isEmpty()) && (null == addSet || addSet.isEmpty())) {
                return;
            }
            PermLogReq permLogReq = permOperationReq.getPermLogReq();
            if (!PermCommonUtil.isEnablePermLog() || null == permLogReq) {
                return;
            }

            Set<String> mainIdSet = permOperationReq.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return;
            }

            List<Map<String, Object>> list = new ArrayList<>(1);
            Map<String, Object> map = new HashMap<>(20);
            // The log number comes from the request when it generated its own, otherwise a new one
            // is fetched from PermLogUtil.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", permLogReq.getCloudId());
            map.put("app_id", permLogReq.getAppId());
            map.put("form_identity", permLogReq.getFormIdentity());
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("pre_data", permLogReq.getPreData());

            map.put("after_data", permLogReq.getAfterData());

            // The diff is stored as compressed JSON holding delSet, addSet and the request
            // language.
            Map<String, Object> diffContentMap = new HashMap<>(8);
            diffContentMap.put("delSet", delSet);
            diffContentMap.put("addSet", addSet);
            diffContentMap.put("langStr", RequestContext.get().getLang().name()); //这里仅仅为了获取国际化
            String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(diffContentMap));

            map.put("diff_content", saveDiffStr);
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());
            list.add(map);

            // The single entry is handed to BDLogHelper as a PERM type log.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

            BDLogHelper.addBDLog(info);

        } catch (Exception e) {
            logger.warn("UserHandOverService_saveOrDel2PermLog_error", e);
        }
    }

    /**
     * Builds the compare type that replaceUserHandOver later turns into IN over the current user
     * and the users handed over to them.
     */
    public static CompareType getCompareType_curUserHandOverAnd() {
        return buildHandOverCompareType("perm_curuserhandoverand", ResManager.getKDString("UserHandOverService_7", "bos-mservice-permission", new Object[0]));
    }

    /**
     * Builds its counterpart, which replaceUserHandOver later turns into NOT IN over the same ids.
     */
    public static CompareType getCompareType_nonCurUserHandOverAnd() {
        return buildHandOverCompareType("perm_noncuruserhandoverand", ResManager.getKDString("UserHandOverService_8", "bos-mservice-permission", new Object[0]));
    }

    /**
     * Both compare types share this shape and differ only in id and display name; the id strings
     * must stay in step with the checks in replaceUserHandOver.
     */
    private static CompareType buildHandOverCompareType(String id, String nameStr) {
        CompareType compareType = new CompareType();

        compareType.setGroupId(6); // 自定义
        compareType.setId(id);
        compareType.setName(new LocaleString(nameStr)); // 条件名称
        compareType.setNeedInput(false); // 不需要输入框
        compareType.setClassName("");
        compareType.setInputCtlType(-1);

        return compareType;
    }

    /**
     * Registers the two handover compare types on every user reference field the filter grid
     * offers, on both the parameter and the grid.
     */
    public static void addCustomCompareType(FilterGrid filterGrid,
                                            GetFilterFieldsParameter filterFieldsParameter) {

        Map<String, Set<CompareType>> fieldCompareTypes = new HashMap<>(8);

        MainEntityType mainType = filterFieldsParameter.getDataEntityType();

        ICoreProductSettingService pService = ServiceFactory.getService(ICoreProductSettingService.class);
        //数据中心过滤隐藏的字段
        List<String> fields = pService.getFormDisVisitField(filterFieldsParameter.getDataEntityType().getName());

        // add custom compare type
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(filterFieldsParameter);
        for (FilterField filterField : filterFields) {
            String oriFieldName = filterField.getFieldName();

            // Only the first segment of the field path is used for the visibility and property
            // checks; for example creator.name gives creator.
            String fieldKey = oriFieldName.split("\\.")[0];

            // Fields that the product settings hide for this form are skipped.
            if (!fields.isEmpty() && fields.contains(fieldKey)) {
                continue;
            }

            // In compatible product mode, fields the single org context hides are skipped as well.
            if (filterFieldsParameter.isbCompatibleProductMode()) {
                IDataEntityProperty prop = mainType.getAllFields().get(fieldKey);
                if (SingleOrgContextHelper.isFieldNeedHide(prop)) {
                    continue;
                }
            }

            IDataEntityProperty grpreffieldProp = mainType.findProperty(fieldKey);

            // Only base data properties qualify.
            if (!(grpreffieldProp instanceof BasedataProp)) {
                continue;
            }

            int fieldType = filterField.getFieldType();
            String defaultCompareTypeId = filterField.getDefaultCompareTypeId();

            String baseDataFilterControlType = filterField.getBaseDataFilterControlType();
            // A field must also have type -9, default compare type 67 and the user filter control
            // type; any mismatch skips it.
            if (-9 != fieldType /*基础资料类型*/ || !Objects.equals("67", defaultCompareTypeId) || !Objects.equals("user", baseDataFilterControlType)) {
                continue;
            }

            int index = oriFieldName.lastIndexOf('.');

            // The registration key is the path without its last segment, so creator.name registers
            // under creator.
            String registrationKey = oriFieldName.substring(0, index);

            CompareType curUserHandOverAnd = getCompareType_curUserHandOverAnd();
            CompareType nonCurUserHandOverAnd = getCompareType_nonCurUserHandOverAnd();

            // Each key collects both types, and registration happens after the loop so each key is
            // added to the parameter and the grid once.
            fieldCompareTypes.computeIfAbsent(registrationKey, k -> new HashSet<>(8)).add(curUserHandOverAnd);
            fieldCompareTypes.computeIfAbsent(registrationKey, k -> new HashSet<>(8)).add(nonCurUserHandOverAnd);
        }

        for (Map.Entry<String, Set<CompareType>> fieldCompareTypeEntry : fieldCompareTypes.entrySet()) {
            String field = fieldCompareTypeEntry.getKey();
            Set<CompareType> value = fieldCompareTypeEntry.getValue();
            if (StringUtils.isNotEmpty(field) && null != value && !value.isEmpty()) {
                List<CompareType> compareTypes = new ArrayList<>(value);
                filterFieldsParameter.addCustomCompareTypes(field, compareTypes);
                filterGrid.addCustomCompareTypes(field, compareTypes);
            }
        }
    }


    /**
     * Rewrites in place each row of fc that uses a handover compare type into a plain IN or NOT IN
     * on the field's id, with values filled from the handover paths of userId, or of the current
     * user when userId is null; other rows are untouched and fc itself is returned.
     */
    @SdkInternal
    public static FilterCondition replaceUserHandOver(Long userId, FilterCondition fc, boolean ruleSave) {

        long currUserId = null == userId ? RequestContext.get().getCurrUserId() : userId;
        // The source ids come from the cached path lookup, which returns an empty set rather than
        // null on any failure.
        Set<Long> fromUserIdSet = getAllHandOverToMeUserIds(currUserId);

        List<SimpleFilterRow> filterList = fc.getFilterRow();

        Iterator<SimpleFilterRow> iterator = filterList.iterator();
        while (iterator.hasNext()) {
            SimpleFilterRow sfr = iterator.next();

            String compType = sfr.getCompareType();

            if (!Objects.equals("perm_curuserhandoverand", compType) && !Objects.equals("perm_noncuruserhandoverand", compType)) {
                continue;
            }

            String compareType = null;
            String compareTypeDesc = null;

            if (Objects.equals("perm_curuserhandoverand", compType)) {
                compareType = CompareTypeEnum.IN.getId();
                // The display text keeps the handover wording, so the converted row still shows
                // the condition that was chosen.
                compareTypeDesc = getCompareType_curUserHandOverAnd().getName().getLocaleValue();
            } else if (Objects.equals("perm_noncuruserhandoverand", compType)) {
                compareType = CompareTypeEnum.NOTIN.getId();
                compareTypeDesc = getCompareType_nonCurUserHandOverAnd().getName().getLocaleValue();
            }

            sfr.setCompareType(compareType);
            sfr.setCompareTypeDesc(compareTypeDesc);

            String fieldName = sfr.getFieldName();

            // The last segment is replaced with id so the row compares ids; for example
            // creator.name becomes creator.id, while a name without a dot is kept as is.
            if (fieldName.contains(".")) {
                fieldName = fieldName.substring(0, fieldName.lastIndexOf('.')) + ".id";
                sfr.setFieldName(fieldName);
            }

            List<FilterValue> valueList = new ArrayList<>(10);

            //只有自定义的规则保存才不需要判断,自定义过滤条件权限规则增加条件--交接人：无
            if (null != fromUserIdSet && !fromUserIdSet.isEmpty() || !ruleSave) {

                FilterValue curUserFv = new FilterValue(); // 加入自己
                curUserFv.setId(Uuid16.create().toString());
                curUserFv.setValue(String.valueOf(currUserId));
                valueList.add(curUserFv);

                for (Long fromUserId : fromUserIdSet) {
                    FilterValue fv = new FilterValue();
                    fv.setId(Uuid16.create().toString());
                    fv.setValue(String.valueOf(fromUserId));
                    valueList.add(fv);
                }

                sfr.setValue(valueList);

            } else {
                FilterValue fv = new FilterValue();//无效的一个用户--不可能是用户
                fv.setId(Uuid16.create().toString());
                fv.setValue("999");
                valueList.add(fv);
                sfr.setValue(valueList);
            }
        }

        return fc;
    }

    /*
     * 获取交接给当前用户的用户id们
     *
     * */
    private static Set<Long> getAllHandOverToMeUserIds(Long currUserId) {

        // The lock key is per user, so concurrent lookups for one user wait on each other while
        // lookups for different users proceed independently.
        String key = "perm_getAllHandOverToMeUserIds_" + currUserId;

        boolean locked = false;

        try {

            // Asks for the lock with a five-second limit; an exception from tryLock is logged and
            // treated like a timeout.
            locked = PermReentrantLockUtil.tryLock(key, 5L, TimeUnit.SECONDS);

        } catch (Exception e) {
            logger.warn("UserHandOverService_getAllHandOverToMeUserIds_error, tryLock异常, currUserId: {}", currUserId, e);
        }

        // Without the lock the cache is still read, and on a miss the paths are queried directly
        // but never written back, so only the lock holder fills the cache; any error here yields
        // an empty set.
        if (!locked) {

            logger.warn("UserHandOverService_getAllHandOverToMeUserIds, 获取锁超时, 走降级逻辑, currUserId: {}", currUserId);

            try {
                String cacheType = CacheMrg.getType4HandOverToMeUserids();

                String cacheKey = String.valueOf(currUserId);
                String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
                if (!StringUtils.isEmpty(cachedStr)) {
                    cachedStr = StrUtil.uncompress(cachedStr);
                    if (!StringUtils.isEmpty(cachedStr)) {
                        Set<String> resultSet = new ObjectMapper().readValue(cachedStr, new TypeReference<Set<String>>() {
                        });

                        return resultSet.stream().map(Long::valueOf).collect(Collectors.toSet());
                    }
                }

                Set<String> allHandOverToMeUserIdsPri = getAllHandOverToMeUserIdsPri(currUserId);

                return allHandOverToMeUserIdsPri.stream().map(Long::valueOf).collect(Collectors.toSet()); //一次性返回

            } catch (Exception e) {
                logger.warn("UserHandOverService_getAllHandOverToMeUserIds_error, 降级查询失败, currUserId: {}", currUserId, e);
                return new HashSet<>(0);
            }
        }

        try {
            String cacheType = CacheMrg.getType4HandOverToMeUserids();

            String cacheKey = String.valueOf(currUserId);
            String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
            // On a miss under the lock the set is computed, stored as compressed JSON with expiry
            // bounds 43200 and 86400 given to NumberUtil.getRandomNum, and returned.
            if (StringUtils.isEmpty(cachedStr)) {

                Set<String> allHandOverToMeUserIdsPri = getAllHandOverToMeUserIdsPri(currUserId);

                String str = SerializationUtils.toJsonString(allHandOverToMeUserIdsPri);

                CacheMrg.putCache(cacheType, cacheKey, StrUtil.compress(str), NumberUtil.getRandomNum(12 * 60 * 60, 24 * 60 * 60));

                return allHandOverToMeUserIdsPri.stream().map(Long::valueOf).collect(Collectors.toSet()); //一次性返回
            } else {
                // A cached value that decompresses to empty gives an empty set.
                cachedStr = StrUtil.uncompress(cachedStr);
                if (StringUtils.isEmpty(cachedStr)) {
                    return new HashSet<>(0);
                }

                Set<String> resultSet = new ObjectMapper().readValue(cachedStr, new TypeReference<Set<String>>() {
                });

                return resultSet.stream().map(Long::valueOf).collect(Collectors.toSet());
            }

        } catch (Exception e) {
            // Errors under the lock are logged, the lock is released in finally, and the method
            // falls through to an empty set.
            logger.warn("UserHandOverService_getAllHandOverToMeUserIds_error, currUserId: {}", currUserId, e);
        } finally {
            PermReentrantLockUtil.unlock(key);
        }

        return new HashSet<>(0);
    }

    /**
     * 获取交接到我的用户id集合
     *
     * @param currUserId 当前用户
     * @return
     */
    private static Set<String> getAllHandOverToMeUserIdsPri(Long currUserId) {

        // Reads only the user's own path row; every item there ends in the user's id, because
        // paths are built by appending the target.
        Map<Long, String> pathsMap = getPathsForUsers(ListUtil.newHashSet(new Long[]{currUserId}));
        if (null == pathsMap || pathsMap.isEmpty()) {
            return new HashSet<>(0);
        }

        String toPathsStr = pathsMap.get(currUserId);
        if (StringUtils.isEmpty(toPathsStr)) {
            return new HashSet<>(0);
        }

        List<String> list = Arrays.asList(toPathsStr.split("\\|"));
        if (null == list || list.isEmpty()) {
            return new HashSet<>(0);
        }

        Set<String> fromUserIdSet = new HashSet<>(8);
        // All ids of every item are collected, so the result includes indirect sources and the
        // user's own id; for example paths 3,5,7|9,7 for user 7 give {3, 5, 7, 9}.
        for (String from : list) {
            String[] split = from.split(",");
            if (null == split || 0 == split.length) {
                continue;
            }
            fromUserIdSet.addAll(Arrays.stream(split).collect(Collectors.toSet()));
        }

        // Ids stay strings here; callers parse them with Long.valueOf.
        return fromUserIdSet;
    }

}
