/*
 * Stand-in for the host platform: the ORM entry point (ids and entity queries as DataSets).
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.host.EntityStore;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public String[] genStringIds(String entityNumber, int count) {
        return DB.genStringIds(Metadata.entity(entityNumber).table, count);
    }

    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        return EntityStore.query(entityNumber, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters, String orderBy, int from, int length) {
        DataSet all = EntityStore.query(entityNumber, selectFields, filters, orderBy, length > 0 ? from + length : -1);
        for (int i = 0; i < from && all.hasNext(); i++) {
            all.next();
        }
        return all;
    }
}
