/*
 * Serializable value object for one data rule, holding the rule id, the entity number it governs
 * and its filter text as plain strings. The no-argument constructor leaves all three null for
 * setter-based filling, and nothing here checks or parses the filter text.
 */
package kd.bos.permission.api;

import java.io.Serializable;

/**
 * One data rule: its id, the entity it governs and its filter text.
 */
public class DataRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String entityNum;
    private String filter;

    public DataRule(String id, String entityNum, String filter) {
        this.id = id;
        this.entityNum = entityNum;
        this.filter = filter;
    }

    public DataRule() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
