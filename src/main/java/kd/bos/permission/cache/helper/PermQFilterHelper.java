package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * Shapes filter arrays before they are handed to a query.
 */
public class PermQFilterHelper {

    /**
     * The filters without empty entries; their id conditions stay and-ed, which keeps only the
     * ids all of them allow.
     */
    public static QFilter[] mergeIdFilter(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        for (QFilter filter : filters) {
            if (filter != null) {
                list.add(filter);
            }
        }
        return list.toArray(new QFilter[0]);
    }

    /**
     * One filter that holds when all of the filters hold; null when there is none.
     */
    public static QFilter nestQFilter(QFilter[] filters) {
        QFilter result = null;
        for (QFilter filter : filters) {
            if (filter != null) {
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }
}
