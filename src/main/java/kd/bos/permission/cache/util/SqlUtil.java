package kd.bos.permission.cache.util;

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
}
