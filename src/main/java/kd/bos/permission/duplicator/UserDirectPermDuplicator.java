/*
 * Copies one user's direct permissions onto another user, merging them with whatever the target
 * already holds. copy first analyses the perm_userperm header rows (user, org, dim type,
 * include-sub flag) and then the detail entries (app, entity type, permission item, dimension,
 * include-sub). Each analysis left-joins the source user's rows to the target's on their business
 * keys. Source rows with no match in the target become insert parameter arrays, and matched rows
 * where only the source includes subordinates yield ids to update. Headers are inserted before
 * details because each detail looks up its header fid in a map filled from both existing and newly
 * inserted headers.
 */
package kd.bos.permission.duplicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;

/**
 * 相同权限结构的直接用户权限初始化。
 *
 *
 */
public class UserDirectPermDuplicator {
    private static final Log logger = LogFactory.getLog(UserDirectPermDuplicator.class);

    /**
     * Key layout user-dimension-controltype, shared by the header map and the detail lookup; for
     * example, user 100, dimension 200 and control type A give "100-200-A".
     */
    private static final String USER_DIM_DIMTYPE = "%s-%s-%s";


    public static void copy(Long sourceUserId, Long targetUserId) {
        // Any exception, including one thrown by the analysis steps, is logged and rethrown as a
        // KDBizException carrying the original message.
        try {
            String algoKey = UserDirectPermDuplicator.class.getName();
            // Converts the headers' big dim types to the small ones the details hold, so the two
            // sides of the header/detail key can match.
            Map<String, String> permCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
            // Both analyses read the database before any write, so the detail comparison sees the
            // target's state from before the new headers are inserted.
            Map<String, Object> mainMap = analyzeMain(sourceUserId, targetUserId, algoKey, permCtrlTypeMap);
            Map<String, Object> detailMap = analyzeDetail(sourceUserId, targetUserId, algoKey);
            List<Object[]> insertMainParamList = (List<Object[]>) mainMap.get("insertParamList");

            // Arrives holding the fids of matched target headers; new header ids are added below
            // so detail rows can find them.
            Map<String, String> mainFidMap = (Map<String, String>) mainMap.get("mainFidMap");
            if (!CollectionUtils.isEmpty(insertMainParamList)) {//插入主表
                int size = insertMainParamList.size();
                String tableName = "t_perm_userperm";
                // Generates one id per insert row, consumed in list order through index.
                String[] ids = DB.genStringIds(tableName, size);
                int index = 0;
                for (Object[] obj : insertMainParamList) {
                    String newFid = ids[index];
                    // obj[1] is the target user, obj[2] the org and obj[4] the raw dim type,
                    // matching the array built in analyzeMain, whose empty slot 0 is filled next.
                    mainFidMap.put(String.format(USER_DIM_DIMTYPE, obj[1], obj[2], permCtrlTypeMap.get(obj[4])), newFid);
                    obj[0] = newFid;
                    index ++;
                }
                StringBuilder headerInsertSql = new StringBuilder();
                headerInsertSql.append("insert into t_perm_userperm (fid, fuserid, forgid, fisincludesuborg, fdimtype)");
                headerInsertSql.append(" values(?,?,?,?,?)");
                // Inserts in batches of SQL_INSERT_BATCH_NUM_5000 rows on the basedata route.
                SqlUtil.syncInsert(insertMainParamList, headerInsertSql.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata, true);
            }
            List<String> updateMainPkidList = (List<String>) mainMap.get("updatePkidList");
            // Only ever sets include-sub to '1', so the merge can widen the target's scope but
            // never narrow it.
            if (!CollectionUtils.isEmpty(updateMainPkidList)) {//只更新主表
                String updateFIdsStr = String.join("','", updateMainPkidList);
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update t_perm_userperm set fisincludesuborg = '1'");
                updateSql.append(" where fid in ('").append(updateFIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }

            List<Object[]> insertDetailParamList = (List<Object[]>) detailMap.get("insertParamList");
            if (!CollectionUtils.isEmpty(insertDetailParamList)) {//插入详情
                int size = insertDetailParamList.size();
                String tableName = "t_perm_userpermdetail";
                String[] ids = DB.genStringIds(tableName, size);
                int index = 0;
                for (Object[] obj : insertDetailParamList) {
                    String newFentryid = ids[index];
                    // Details link to headers by target user (obj[8]), dimension id (obj[9]) and
                    // the control type of obj[11]; a detail's dimension id is matched against a
                    // header's org id.
                    String fid = mainFidMap.get(String.format(USER_DIM_DIMTYPE, obj[8], obj[9], permCtrlTypeMap.getOrDefault(obj[11], (String) obj[11])));
                    // A detail with no header in the map aborts the copy, but the header inserts
                    // and updates above have already been executed by then.
                    if (StringUtils.isEmpty(fid)) {
                        throw new KDBizException(new ErrorCode("0", "UserDirectPermDuplicator.copy mainFid is empty. "));
                    }
                    // Slots 0 and 1 were left empty by analyzeDetail for the header fid and the
                    // new entry id.
                    obj[0] = fid;
                    obj[1] = newFentryid;
                    index ++;
                }
                StringBuilder detailSql = new StringBuilder();
                detailSql.append("insert into t_perm_userpermdetail (fid, fentryid, fseq, fcontrolmode, fpermitemid, fentitytypeid, fbizappid ,")
                    .append(" fsource, fuserid, fdimid, fisincludesub, fdimtype)");
                detailSql.append(" values(?,?,?,?,?,?,?,?,?,?,?,?)");
                SqlUtil.syncInsert(insertDetailParamList, detailSql.toString(), PermHelperConst.SQL_INSERT_BATCH_NUM_5000, DBRoute.basedata, true);
            }

            List<String> updateDetailPkidList = (List<String>) detailMap.get("updatePkidList");
            // Sets include-sub on existing target detail entries, by entry id, the same way
            // headers were widened.
            if (!CollectionUtils.isEmpty(updateDetailPkidList)) {//只更新详情
                String updateFentryIdsStr = String.join("','", updateDetailPkidList);
                StringBuilder updateSql = new StringBuilder();
                updateSql.append("update t_perm_userpermdetail set fisincludesub = '1'");
                updateSql.append(" where fentryid in ('").append(updateFentryIdsStr).append("')");
                DB.execute(DBRoute.basedata, updateSql.toString());
            }
        } catch (Exception e) {
            logger.warn("UserDirectPermDuplicator.copy error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Returns a map holding insertParamList (header rows whose fid slot is still empty),
     * updatePkidList (target fids whose include-sub must be set) and mainFidMap (existing target
     * header fids by key).
     */
    private static Map<String, Object> analyzeMain(Long sourceUserId, Long targetUserId,
                                                 String algoKey, Map<String, String> permCtrlTypeMap) {
        Map<String, Object> map = new HashMap<>(2);
        List<Object[]> insertParamList = new ArrayList<>(5);
        List<String> updatePkidList = new LinkedList<>();
        Map<String, String> mainFidMap = new HashMap<>(8);
        map.put("insertParamList", insertParamList);
        map.put("updatePkidList", updatePkidList);
        map.put("mainFidMap", mainFidMap);
        ORM orm = ORM.create();
        String form = "perm_userperm";
        QFilter[] sourceFilters = new QFilter[]{
                new QFilter("user.id", "=", sourceUserId)
        };
        QFilter[] targetFilters = new QFilter[]{
                new QFilter("user.id", "=", targetUserId)
        };
        // The left join on org and dim type keeps every source header; where the target has no
        // matching header, the target columns come back null.
        try (
            DataSet sourceDS = orm.queryDataSet(algoKey, form, "org.id, dimtype, includesuborg, id", sourceFilters);
            DataSet targetDS = orm.queryDataSet(algoKey, form, "user.id, org.id, dimtype, includesuborg, id", targetFilters);
            DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                            .on("org.id", "org.id").on("dimtype", "dimtype")
                            .select(new String[]{"org.id as sourceDimId", "dimtype as sourceDimType", "includesuborg as sourceIncludesub"},
                                    new String[]{"user.id as targetuser", "includesuborg as targetIncludesub", "id as targetFid"}).finish()) {
            Object[] insertParamObj = null;
                for(Row row : preCopyDS) {
                    Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
                    Object sourceDimId = row.get("sourceDimId");
                    Object sourceDimType = row.get("sourceDimType");
                    String sourceCtrlType = permCtrlTypeMap.get(sourceDimType);
                    Boolean targetIncludesub = row.getBoolean("targetIncludesub");
                    String targetuser = row.getString("targetuser");
                    String targetFid = row.getString("targetFid");
                    boolean finalIncludeSub = false;
                    // An empty target user means no match, so the source header is queued for
                    // insert under the target user with the source's include-sub flag.
                    if (StringUtils.isEmpty(targetuser)) {//插入
                        insertParamObj = new Object[]{"", targetUserId, sourceDimId, sourceIncludeSub, sourceDimType};
                        insertParamList.add(insertParamObj);
                    } else {//判断是否需要更新
                        // Records the existing header under the shared key, so details for this
                        // user, org and control type reuse its fid.
                        mainFidMap.put(String.format(USER_DIM_DIMTYPE, targetuser, sourceDimId, sourceCtrlType), targetFid);
                        if (sourceIncludeSub || targetIncludesub) {
                            finalIncludeSub = true;
                        }
                        // The net effect is an update only when the source includes subordinates
                        // and the target does not: source true with target false adds the fid,
                        // while source false with target true, or both true, add nothing.
                        if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {//更新
                            updatePkidList.add(targetFid);
                        }
                    }
                }
        } catch (Exception e) {
            logger.warn("UserDirectPermDuplicator.analyzeMain error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
        return map;
    }

    /**
     * Runs the same analysis for detail entries; no fid map is built here, because copy links
     * details to headers.
     */
    private static Map<String, Object> analyzeDetail(Long sourceUserId, Long targetUserId, String algoKey) {
        Map<String, Object> map = new HashMap<>(2);
        List<Object[]> insertParamList = new ArrayList<>(12);
        List<String> updatePkidList = new LinkedList<>();
        map.put("insertParamList", insertParamList);
        map.put("updatePkidList", updatePkidList);

        ORM orm = ORM.create();
        String form = "perm_userperm";
        QFilter[] sourceFilters = new QFilter[]{
                new QFilter("entryentity.userfield.id", "=", sourceUserId)
        };
        QFilter[] targetFilters = new QFilter[]{
                new QFilter("entryentity.userfield.id", "=", targetUserId)
        };
        // Joins on app, entity type, permission item, dimension id and dim type, so a target entry
        // counts as present only when all five match.
        try (
            DataSet sourceDS = orm.queryDataSet(algoKey, form, "entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub", sourceFilters);
            DataSet targetDS = orm.queryDataSet(algoKey, form, "entryentity.id, entryentity.userfield.id, entryentity.bizapp.id, entryentity.entitytype.id, entryentity.permitem.id, entryentity.dim_id.id, entryentity.dim_type, entryentity.includesub", targetFilters);
            DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT)
                            .on("entryentity.bizapp.id", "entryentity.bizapp.id").on("entryentity.entitytype.id", "entryentity.entitytype.id")
                            .on("entryentity.permitem.id", "entryentity.permitem.id").on("entryentity.dim_id.id", "entryentity.dim_id.id")
                            .on("entryentity.dim_type", "entryentity.dim_type")
                            .select(new String[]{"entryentity.bizapp.id as sourceAppId", "entryentity.entitytype.id as sourceEntId", "entryentity.permitem.id as sourcePermitemId",
                                                "entryentity.dim_id.id as sourceDimId", "entryentity.dim_type as sourceDimType", "entryentity.includesub as sourceIncludesub"},
                                    new String[]{"entryentity.id as targetFentryId", "entryentity.userfield.id as targetuser", "entryentity.includesub as targetIncludesub"}).finish()) {
            Object[] insertParamObj = null;
                for(Row row : preCopyDS) {
                    Boolean sourceIncludeSub = row.getBoolean("sourceIncludesub");
                    Boolean targetIncludesub = row.getBoolean("targetIncludesub");
                    boolean finalIncludeSub = false;
                    // No target match, so this entry is queued for insert.
                    if (StringUtils.isEmpty(row.getString("targetuser"))) {//插入
                        //{id, entryid, seq, controlmode, permitemid, typeid, bizapp, source, userId, dimId, is_include_sub, dim_type};
                        insertParamObj = new Object[]{"", "", 0, "10",
                                row.get("sourcePermitemId"), row.get("sourceEntId"),
                                row.get("sourceAppId"), "1", targetUserId,
                                row.get("sourceDimId"), sourceIncludeSub, row.get("sourceDimType")};
                        // Slots 0 and 1 stay empty until copy fills the header fid and new entry
                        // id; seq, control mode and source are fixed constants, while dimension,
                        // dim type and include-sub come from the source.
                        insertParamList.add(insertParamObj);
                    } else {//判断是否需要更新
                        if (sourceIncludeSub || targetIncludesub) {
                            finalIncludeSub = true;
                        }
                        // Uses the same rule as the headers: only source-true, target-false
                        // entries are widened.
                        if (finalIncludeSub && sourceIncludeSub && !targetIncludesub) {//更新
                            updatePkidList.add(row.getString("targetFentryId"));
                        }
                    }
                }
        } catch (Exception e) {
            logger.warn("UserDirectPermDuplicator.analyzeDetail error.", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
        return map;
    }

}
