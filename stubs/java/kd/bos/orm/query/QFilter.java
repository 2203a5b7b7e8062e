/*
 * Stand-in for the host platform: a filter on an entity's property paths. and/or add a nested
 * filter to this one and return it; nested filters apply left to right, each in parentheses.
 * kd.bos.host.EntityStore turns a filter into SQL.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter other) {
        nests.add(new QFilterNest("AND", other));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new QFilterNest("OR", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    /** The nested filters; deep: also those nested in them. */
    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return nests;
        }
        List<QFilterNest> all = new java.util.ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            all.addAll(nest.filter.getNests(true));
        }
        return all;
    }

    /** The filter as text. */
    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.insert(0, '(').append(' ').append(nest.op).append(" (").append(nest.filter).append("))");
        }
        return sb.toString();
    }

    /** A filter nested in another by and/or. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
