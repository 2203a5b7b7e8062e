/*
 * Stand-in for the host platform: maps tables and entity types under an upgrade strategy. The
 * stand-in has no staging tables: every table and type stays as it is.
 */
package kd.bos.metadata.upgrade;

import kd.bos.dataentity.metadata.IDataEntityType;

public class UpgradeHelper {

    public static String getTableName(String tableName, UpgradeStrategy strategy, String appGroup) {
        return tableName;
    }

    public static IDataEntityType getDataEntityType(IDataEntityType type, UpgradeStrategy strategy, String appGroup) {
        return type;
    }
}
