/*
 * Stand-in for the host platform: the join builder returned by DataSet.join: equality keys with
 * on, output columns with select ("x as alias" renames), then finish.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.ListDataSet;

public class JoinDataSet {

    private final ListDataSet left;
    private final ListDataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields = new String[0];
    private String[] rightFields = new String[0];

    public JoinDataSet(ListDataSet left, ListDataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields) {
        return select(leftFields, new String[0]);
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields == null ? new String[0] : rightFields;
        return this;
    }

    public DataSet finish() {
        return ListDataSet.join(left, right, type, keys, leftFields, rightFields);
    }
}
