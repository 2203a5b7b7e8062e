package kd.bos.permission.cache.util;

/**
 * SQL 工具
 */
public class SqlUtil {

    // step 5: batches

    /**
     * 分批数量：total 按每批 batchSize 条分批
     */
    public static int getBatchCount(int batchSize, int total) {
        return Math.max(1, (total + batchSize - 1) / batchSize);
    }
}
