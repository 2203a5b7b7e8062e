package kd.bos.permission.cache.util;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * SQL 工具
 */
public class SqlUtil {

    // step 4: user groups

    /**
     * 分批数：total 条按每批 batchSize 条需要的批数，至少 1 批
     */
    public static int getBatchCount(int batchSize, int total) {
        return Math.max(1, (total + batchSize - 1) / batchSize);
    }

    // step 6: user handover

    /**
     * IN 子句的占位符 "?,?,..."（每个值一个），值按顺序追加到 params；无值时为空串
     */
    public static String wrapInParam(Set<Object> values, List<Object> params) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        params.addAll(values);
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    // step 7: direct permissions
    /**
     * Runs the insert for every parameter row, batchNum rows a batch; with inCurrentTx the
     * batches join the caller's transaction, else they run in one of their own.
     */
    public static void syncInsert(List<Object[]> params, String sql, int batchNum, DBRoute route, boolean inCurrentTx) {
        if (inCurrentTx) {
            insertBatches(params, sql, batchNum, route);
            return;
        }
        try (TXHandle tx = TX.requiresNew()) {
            try {
                insertBatches(params, sql, batchNum, route);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void insertBatches(List<Object[]> params, String sql, int batchNum, DBRoute route) {
        for (int from = 0; from < params.size(); from += batchNum) {
            DB.executeBatch(route, sql, params.subList(from, Math.min(from + batchNum, params.size())));
        }
    }
}
