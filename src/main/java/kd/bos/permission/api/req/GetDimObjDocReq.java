/*
 * Serializable request bean for the business-organisation picker list. It carries the app,
 * organisation view, entity and permission item to check, a start/top window, an extra QFilter,
 * the fields to select and the sort order. Every field is a plain property with no checks.
 */
package kd.bos.permission.api.req;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

/**
 * Request for the business-organisation picker list.
 */
public class GetDimObjDocReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;
    private String orgViewNum;
    private String entNum;
    private String permItemId;
    /**
     * Unset int fields stay 0, so start and top are 0 unless they are set.
     */
    private int start;
    private int top;
    private QFilter qFilter;
    private String selectFields;
    private String orderBy;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOrgViewNum() {
        return orgViewNum;
    }

    public void setOrgViewNum(String orgViewNum) {
        this.orgViewNum = orgViewNum;
    }

    public String getEntNum() {
        return entNum;
    }

    public void setEntNum(String entNum) {
        this.entNum = entNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(String selectFields) {
        this.selectFields = selectFields;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * The lowercase q keeps the JavaBeans property name qFilter, matching the field; renaming the
     * method to getQFilter would make the property QFilter.
     */
    public QFilter getqFilter() {
        return qFilter;
    }

    public void setqFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
