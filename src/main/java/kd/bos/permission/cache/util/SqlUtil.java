/*
 * SQL helpers for batched inserts, optionally within one transaction, batch counting, and building
 * IN placeholders with their parameters.
 */
package kd.bos.permission.cache.util;

import java.util.List;
import java.util.Set;

import kd.bos.base.utils.BaseUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

/**
 * SQL 工具
 */
public class SqlUtil {

    /**
     * 按每批 batchNum 条执行插入；inTx 为 true 时各批在同一事务中（加入当前事务），任一批失败则全部回滚
     */
    public static void syncInsert(List<Object[]> params, String sql, int batchNum, DBRoute route, boolean inTx) {
        if (!inTx) {
            insertByBatch(params, sql, batchNum, route);
            return;
        }
        // TX.required joins the current transaction if there is one, so a rollback here also
        // undoes the caller's work.
        try (TXHandle tx = TX.required()) {
            try {
                insertByBatch(params, sql, batchNum, route);
            } catch (RuntimeException e) {
                // Marking rollback before rethrowing ensures closing the handle does not commit
                // the batches already run.
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void insertByBatch(List<Object[]> params, String sql, int batchNum, DBRoute route) {
        // batchNum must be above zero, or from never advances and the loop never ends.
        for (int from = 0; from < params.size(); from += batchNum) {
            // The last batch is cut at the list size, e.g. 250 rows at 100 per batch run as 100,
            // 100 and 50.
            DB.executeBatch(route, sql, params.subList(from, Math.min(from + batchNum, params.size())));
        }
    }

    /**
     * 分批数：total 条按每批 batchSize 条需要的批数，至少 1 批
     */
    public static int getBatchCount(int batchSize, int total) {
        // Rounds up: 250 rows at 100 give (250 + 99) / 100 = 3; zero rows still give 1.
        return Math.max(1, (total + batchSize - 1) / batchSize);
    }

    /**
     * IN 子句的占位符 "?,?,..."（每个值一个），值按顺序追加到 params；无值时为空串
     */
    public static String wrapInParam(Set<Object> values, List<Object> params) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        // Values are appended in the set's iteration order, which must match the placeholder order
        // that generateInSQL produces.
        params.addAll(values);
        return BaseUtils.generateInSQL(values);
    }
}
