/*
 * Describes one relation table that PermSodEntityChecker scans. It names the entity to query, the
 * column holding the main-side id, and the column or dotted path holding the item compared with
 * the rule. Optional control-type and control-object columns widen the grouping key. The risk and
 * source types are stamped on every reported risk, and an optional filter is ANDed into the
 * checker's queries.
 */
package kd.bos.permission.service.sod;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodSourceType;

/**
 * 权限风险检查实体
 */
public class PermSodEntity {
    /**
     * 实体标识
     */
    private String entityNumber;
    /**
     * 风险主项
     */
    private String mainProperty;
    /**
     * 风险互斥项
     */
    private String checkProperty;
    /**
     * 风险互斥项ctrlType控制类型
     */
    private String ctrlTypeProp;
    /**
     * 风险互斥项ctrlObject控制对象
     */
    private String ctrlObjectProp;
    /**
     * 源数据类型
     */
    private PermSodSourceType riskType;
    /**
     * 触发类型
     */
    private PermSodSourceType sourceType;
    /**
     * 检查过滤器
     */
    private QFilter filter;

    /**
     * Leaves ctrlTypeProp, ctrlObjectProp and filter null. A null control property is neither
     * selected nor added to the checker's key until its setter is called.
     */
    public PermSodEntity(String entityNumber, String mainProperty, String checkProperty, PermSodSourceType riskType,
        PermSodSourceType sourceType) {
        this.entityNumber = entityNumber;
        this.mainProperty = mainProperty;
        this.checkProperty = checkProperty;
        this.riskType = riskType;
        this.sourceType = sourceType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getMainProperty() {
        return mainProperty;
    }

    public void setMainProperty(String mainProperty) {
        this.mainProperty = mainProperty;
    }

    public String getCheckProperty() {
        return checkProperty;
    }

    public void setCheckProperty(String checkProperty) {
        this.checkProperty = checkProperty;
    }

    public String getCtrlTypeProp() {
        return ctrlTypeProp;
    }

    public void setCtrlTypeProp(String ctrlTypeProp) {
        this.ctrlTypeProp = ctrlTypeProp;
    }

    /**
     * On the mutex side the checker reads this property with an "_id" suffix as a long.
     */
    public String getCtrlObjectProp() {
        return ctrlObjectProp;
    }

    public void setCtrlObjectProp(String ctrlObjectProp) {
        this.ctrlObjectProp = ctrlObjectProp;
    }

    public PermSodSourceType getRiskType() {
        return riskType;
    }

    public void setRiskType(PermSodSourceType riskType) {
        this.riskType = riskType;
    }

    public PermSodSourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(PermSodSourceType sourceType) {
        this.sourceType = sourceType;
    }

    public QFilter getFilter() {
        return filter;
    }

    /**
     * In the checker, the main entity's filter narrows the paged main query and the check entity's
     * filter narrows the mutex load.
     */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

}
