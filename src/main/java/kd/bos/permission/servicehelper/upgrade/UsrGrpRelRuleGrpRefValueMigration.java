/*
 * Migrates the group-reference values of role-account minimal row/column rules from the
 * comma-separated fgrprefvalue column of t_perm_usrgrprel_ruleent into one row per value in
 * t_perm_usrgrprel_ruleentd. upgrade wraps the work in a distributed lock and a new transaction
 * that is marked for rollback on any failure. handleUpgrade chooses the rule fids to process and
 * queries them in batches. getGrpRefValues splits each value, and getSize counts the pieces
 * first so that exactly that many ids are generated before the insert parameters are built.
 */
package kd.bos.permission.servicehelper.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.util.StringUtils;

/**
 * //@description: 授权协同平台 --- 角色账号关系最小行列规则 --- 分组条件筛选器分组关联的值字段
 */
public class UsrGrpRelRuleGrpRefValueMigration implements IPermUpgrade {

    private static final Log logger = LogFactory.getLog(UsrGrpRelRuleGrpRefValueMigration.class);

    /**
     * 升级
     */
    @Override
    public PermResult upgrade() {
        DLock lock = null;
        try {
            lock = DLock.create("bos/permissinon/UsrGrpRelRuleGrpRefValueMigration");
            lock.lock();
            // The new transaction commits when this block closes unless markRollback was called
            // inside it.
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    handleUpgrade();
                } catch (Exception exp) {
                    String errInfo = ResManager.getKDString("UsrGrpRelRuleGrpRefValueMigration_0",
                            "bos-mservice-permission", new Object[]{exp.getMessage()});
                    logger.warn(errInfo, exp);
                    // Marking rollback before rethrowing discards the work done inside this
                    // transaction, so a failed run does not leave partial batches committed by it.
                    txHandle.markRollback();
                    String opName = ResManager.getKDString("UsrGrpRelRuleGrpRefValueMigration_1",
                            "bos-mservice-permission", new Object[0]);
                    PermUpgradeService.addOperLog(errInfo, opName);
                    // This rethrow compiles without a throws clause because handleUpgrade throws
                    // only unchecked exceptions.
                    throw exp;
                }
            }
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
        return PermResult.ok();
    }

    private void handleUpgrade() {
        // 授权协同平台 --- 角色账号关系最小行列规则 --- 规则维度-主列维度的fid
        Set<Long> mainTableFidSet = PermCommonUtil.getFidLongSet("t_perm_usrgrprel_ruleent");
        // 授权协同平台 --- 角色账号关系最小行列规则 --- 规则维度 --- 需要参与生成正交方案的维度明细信息的fid
        Set<Long> entryTableFidSet = PermCommonUtil.getFidLongSet("t_perm_usrgrprel_ruleentd");

        // 需要处理的对于行列规则的fid
        Set<Long> needDealFidSet = ListUtil.removeAll(mainTableFidSet, entryTableFidSet);

        // The set is ListUtil.removeAll of the detail-table fids from the main-table fids. A null
        // or empty result means there is nothing to migrate, so the method returns without
        // querying.
        if (null == needDealFidSet || needDealFidSet.isEmpty()) {
            return;
        }

        // 每条sql包含的数据量
        Integer batchNum = PermHelperConst.SQL_INSERT_BATCH_NUM_5000;
        int batchCount = SqlUtil.getBatchCount(batchNum, needDealFidSet.size());
        // The fids are spread over batchCount lists, and each list drives one IN query, so no
        // single query carries every fid.
        List<List<Long>> listAvg = ListUtil.averageAssign(new ArrayList<>(needDealFidSet), batchCount);

        List<Map<String, Object>> mapList;
        Map<String, Object> rowMap;
        List<Object[]> paramList = null;
        String sql = "insert into t_perm_usrgrprel_ruleentd (fentryid, fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue, fseq) values(?, ?, ?, ?, ?, ?)";

        for (List<Long> avg : listAvg) {
            // mapList and the SqlBuilder are rebuilt per batch, so rows and ids never carry over
            // from one batch to the next.
            mapList = new ArrayList<>(10);
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fid, fgrpreffieldkey, fgrprefbdtype, fgrprefvalue from t_perm_usrgrprel_ruleent ");
            sqlBuilder.appendIn(" where fid ", avg.toArray());
            try (DataSet ds = DB.queryDataSet("UsrGrpRelRuleGrpRefValueMigration.handleUpgrade", DBRoute.basedata, sqlBuilder)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Long fid = row.getLong("fid");
                    String fgrpreffieldkey = row.getString("fgrpreffieldkey");
                    String fgrprefbdtype = row.getString("fgrprefbdtype");
                    String fgrprefvalue = row.getString("fgrprefvalue");
                    rowMap = new HashMap<>(4);
                    // Nulls become 0 or empty strings so that getGrpRefValues can treat a
                    // missing key, type or value uniformly as empty.
                    rowMap.put("fid", null == fid ? 0L : fid);
                    rowMap.put("fgrpreffieldkey", null == fgrpreffieldkey ? "" : fgrpreffieldkey);
                    rowMap.put("fgrprefbdtype", null == fgrprefbdtype ? "" : fgrprefbdtype);
                    rowMap.put("fgrprefvalue", null == fgrprefvalue ? "" : fgrprefvalue);
                    mapList.add(rowMap);
                }

                // A batch whose fids returned no rows is skipped.
                if (null == mapList || mapList.isEmpty()) {
                    continue;
                }
                // getSize applies the same filter as the loop below, so idx never runs past the
                // end of fentryIdArr.
                int size = getSize(mapList);
                if (0 == size) {
                    continue;
                }
                // One id is generated per detail row. For example, values a,b and c in two rows
                // give size 3 and use ids at idx 0 to 2.
                long[] fentryIdArr = ID.genLongIds(size);
                int idx = 0;
                paramList = new ArrayList<>(10);
                for (Map<String, Object> map : mapList) {
                    List<String> grpRefValues = getGrpRefValues(map);
                    if (null == grpRefValues || grpRefValues.isEmpty()) {
                        continue;
                    }
                    Long fid = (Long) map.get("fid");
                    String grpRefFieldKey = (String) map.get("fgrpreffieldkey");
                    String grpRefBdType = (String) map.get("fgrprefbdtype");
                    for (String refValue : grpRefValues) {
                        // Each value becomes its own detail row with a fresh entry id and the
                        // rule's fid, key and type copied over; fseq is always 0.
                        paramList.add(new Object[]{fentryIdArr[idx++], fid, grpRefFieldKey, grpRefBdType, refValue, 0});
                    }
                }
                if (null == paramList || paramList.isEmpty()) {
                    continue;
                }
                // Inserts this batch's rows in chunks of batchNum on the basedata route before the
                // next fid batch is read.
                SqlUtil.syncInsert(paramList, sql, batchNum, DBRoute.basedata, true);
            }
        }
    }

    /**
     * Sums the usable pieces of each row. Rows rejected by getGrpRefValues add nothing, so a
     * batch made only of such rows yields 0 and is skipped.
     */
    private int getSize(List<Map<String, Object>> mapList) {
        int size = 0;
        // 有逗号的需要拆分
        for (int i = 0; i < mapList.size(); i++) {
            Map<String, Object> map = mapList.get(i);
            List<String> grpRefValues = getGrpRefValues(map);
            if (null == grpRefValues || grpRefValues.isEmpty()) {
                continue;
            }
            size = size + grpRefValues.size();
        }
        return size;
    }

    /**
     * Returns null when key, type or value is empty. Otherwise it returns the non-empty
     * comma-separated pieces, and that list may still be empty.
     */
    private static List<String> getGrpRefValues(Map<String, Object> map) {
        String grpRefFieldKey = (String) map.get("fgrpreffieldkey");
        String grpRefBdType = (String) map.get("fgrprefbdtype");
        String grpRefValue = (String) map.get("fgrprefvalue");
        if (StringUtils.isEmpty(grpRefFieldKey) || StringUtils.isEmpty(grpRefBdType) || StringUtils.isEmpty(grpRefValue)) {
            return null;
        }
        // String.split drops trailing empty strings, so a,b, gives [a, b] and a lone comma gives a
        // zero-length array, which the next check handles.
        String[] grpRefValueArr = grpRefValue.split(",");
        if (null == grpRefValueArr || 0 == grpRefValueArr.length) {
            return null;
        }
        List<String> list = new ArrayList<>(grpRefValueArr.length);
        for (String refValue : grpRefValueArr) {
            // Empty pieces in the middle survive split; for example, a,,b gives [a, "", b]. They
            // are skipped here so only a and b are inserted.
            if (StringUtils.isEmpty(refValue)) {
                continue;
            }
            list.add(refValue);
        }
        return list;
    }

}
