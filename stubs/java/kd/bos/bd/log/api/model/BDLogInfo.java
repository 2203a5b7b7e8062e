/* Stand-in for the host platform: a batch of base-data log records of one kind. */
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {

    private final String logType;
    private final List<Map<String, Object>> records;
    private final boolean async;

    public BDLogInfo(String logType, List<Map<String, Object>> records, boolean async) {
        this.logType = logType;
        this.records = records;
        this.async = async;
    }

    public String getLogType() {
        return logType;
    }

    public List<Map<String, Object>> getRecords() {
        return records;
    }
}
