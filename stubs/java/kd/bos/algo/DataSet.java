/*
 * Stand-in for the host platform: a query result held in memory, read forward with hasNext/next
 * or iterated, and combined with the operations the code calls.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    JoinDataSet join(DataSet other);

    JoinDataSet join(DataSet other, JoinType type);

    DataSet union(DataSet other);

    DataSet copy();

    DataSet distinct();

    boolean isEmpty();

    @Override
    void close();
}
