/*
 * Stand-in for the host platform: one row of a DataSet, read by column name (any case) or index.
 */
package kd.bos.algo;

import java.sql.Timestamp;
import java.util.Date;

public interface Row {

    Object get(String field);

    String getString(String field);

    Long getLong(String field);

    Boolean getBoolean(String field);

    Date getDate(String field);

    Timestamp getTimestamp(String field);
}
