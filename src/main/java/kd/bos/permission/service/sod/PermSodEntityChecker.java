/*
 * Finds segregation-of-duties conflicts for one rule in two passes per page. check pages through
 * the main entity for rows whose check property is a rule main item. It groups those item ids by
 * main-side id and by a key made of that id plus optional control type and control object. After
 * each page, checkMutexItems loads the check entity for the same main-side ids, limited to the
 * rule's mutex items, and rebuilds the same key for each record. It then walks the possibly dotted
 * check property down to the mutex id and reports a PermSodRisk for each matching main item. Only
 * the current page's grouping is kept in memory.
 */
package kd.bos.permission.service.sod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodRule;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 静态权限风险检查
 */
public class PermSodEntityChecker {

    /**
     * Receives every risk found; check's return value carries no result.
     */
    private IPermSodReporter reporter;

    /**
     * 当前检查规则
     */
    private PermSodRule currentRule;

    /**
     * 检查主实体
     */
    private PermSodEntity mainEntity;

    /**
     * 互斥实体
     */
    private PermSodEntity checkEntity;

    /**
     * 任务运行状态
     */
    private PermSodTaskProgressHandler progressHandler;

    public PermSodEntityChecker(IPermSodReporter reporter, PermSodRule currentRule, PermSodEntity mainEntity,
        PermSodTaskProgressHandler progressHandler) {
        // Single-entity form: the same relation table serves as both the main side and the mutex
        // side.
        this(reporter, currentRule, mainEntity, mainEntity, progressHandler);
    }

    public PermSodEntityChecker(IPermSodReporter reporter, PermSodRule currentRule, PermSodEntity mainEntity,
        PermSodEntity checkEntity, PermSodTaskProgressHandler progressHandler) {
        this.reporter = reporter;
        this.currentRule = currentRule;
        this.mainEntity = mainEntity;
        this.checkEntity = checkEntity;
        this.progressHandler = progressHandler;
    }

    /**
     * Returns true once a page comes back shorter than entityLimit. Risks go to the reporter.
     */
    public boolean check() {
        // 主项索引加载
        List<Object> mainItemIds = currentRule.getMainItemIds();
        // Maps main-side id (the mainProperty value) to composite key to the set of rule main item
        // ids found for that key.
        Map<Object, Map<String, Set<Object>>> mainItemMap = new HashMap<>(mainItemIds.size());
        String mainProperty = mainEntity.getMainProperty();

        // 互斥项索引加载
        String checkProperty = mainEntity.getCheckProperty();
        // Keeps only rows whose check property is a rule main item, with the main entity's own
        // filter ANDed on.
        QFilter mainFilter = new QFilter(checkProperty, "in", mainItemIds);
        if (mainEntity.getFilter() != null) {
            mainFilter = mainFilter.and(mainEntity.getFilter());
        }
        QFilter[] filters = new QFilter[] {mainFilter};
        // The null varargs argument arrives as a null array, which getSelectProperties skips.
        String selectMainProperties = getSelectProperties(mainEntity, null);

        // 查找互斥子项主表属性值
        String selectMutexProperties = getMutexSelectProperties();

        // 查找主项,并检查互斥子项是否存在
        ORM orm = ORM.create();
        int from = 0;
        // Example: with a limit of 1000 and 2500 matching rows, pages start at 0, 1000 and 2000,
        // and the last page of 500 ends the loop. With an exact multiple, one extra empty page is
        // read; checkMutexItems returns at once on the empty map and 0 < length ends the loop.
        int length = this.progressHandler.getEntityLimit();
        while (true) {
            try (DataSet dataSet = orm.queryDataSet("PermSodEntityChecker.check", mainEntity.getEntityNumber(),
                selectMainProperties, filters, "", from, length)) {
                from += length;
                int count = 0;
                // 基于主数据构建主项ItemId对应的关联互斥ID合集
                for (Row row : dataSet) {
                    count++;
                    Object mainId = row.get(mainProperty);
                    Map<String, Set<Object>> keyDataMap =
                        mainItemMap.computeIfAbsent(row.get(mainProperty), v -> new HashMap<>(mainItemIds.size()));
                    // Example: main id 10, control type "A" and control object 5 give "10,A,5".
                    // checkMutexItems builds its key in the same order so that lookups match.
                    StringJoiner key = new StringJoiner(",");
                    key.add(mainId.toString());
                    if (mainEntity.getCtrlTypeProp() != null) {
                        key.add(row.getString(mainEntity.getCtrlTypeProp()));
                    }
                    if (mainEntity.getCtrlObjectProp() != null) {
                        key.add(row.getString(mainEntity.getCtrlObjectProp()));
                    }
                    keyDataMap.computeIfAbsent(key.toString(), v -> new HashSet<>(mainItemIds.size()))
                        .add(row.get(checkProperty));
                }

                // Runs per page so the mutex load asks only for this page's main-side ids.
                checkMutexItems(mainItemMap, selectMutexProperties);

                // 已加载全量数据，结束处理
                if (count < length) {
                    return true;
                }
                // Clearing the map makes the next page group from scratch. A main id that spans
                // pages is checked separately with each page's items.
                mainItemMap.clear();
            }
        }
    }

    private void checkMutexItems(Map<Object, Map<String, Set<Object>>> mainItemMap, String selectMutexProperties) {
        if (mainItemMap.isEmpty()) {
            return;
        }

        // 加载互斥子项数据，用对象风格兼容属性路径
        String mainProperty = checkEntity.getMainProperty();
        String checkProperty = checkEntity.getCheckProperty();
        // Loads only this page's main-side ids whose check property is one of the rule's mutex
        // items, with the check entity's filter ANDed on.
        QFilter mainFilter = new QFilter(mainProperty, "in", mainItemMap.keySet());
        QFilter mutexFilter = new QFilter(checkProperty, "in", currentRule.getMutexItemIds());
        if (checkEntity.getFilter() != null) {
            mutexFilter = mutexFilter.and(checkEntity.getFilter());
        }
        QFilter[] filters = new QFilter[] {mainFilter, mutexFilter};
        DynamicObject[] objArr =
            BusinessDataServiceHelper.load(checkEntity.getEntityNumber(), selectMutexProperties, filters);
        if (objArr == null || objArr.length == 0) {
            return;
        }

        // 如果主项数据中存在已关联的互斥子项，则视为存在风险
        String[] checkPropertyArr = checkProperty.split("\\.");
        // Decided once from the first usable record's main object type and reused for all later
        // records.
        Boolean hasEnableProp = null;
        for (DynamicObject obj : objArr) {
            Object mainPropObj = obj.get(mainProperty);
            if (mainPropObj != null) {
                // A reference value supplies the id, number, name and enable flag. Otherwise the
                // loaded record plays that role itself.
                DynamicObject mainObj = mainPropObj instanceof DynamicObject ? (DynamicObject)mainPropObj : obj;
                if (hasEnableProp == null) {
                    hasEnableProp = mainObj.getDynamicObjectType().getProperty("enable") != null;
                }
                // Disabled main objects raise no risk.
                if (hasEnableProp && !mainObj.getBoolean("enable")) {
                    continue;
                }
                // 查找主数据在mainItemMap中的互斥项，无交集不记录风险
                Object mainId = mainObj.getPkValue();
                Map<String, Set<Object>> keyMainItemMap = mainItemMap.get(mainId);
                if (keyMainItemMap == null) {
                    continue;
                }
                PermSodRisk baseRisk =
                    getBasePermSodRisk(mainObj, checkEntity.getRiskType(), checkEntity.getSourceType());
                StringJoiner key = new StringJoiner(",");
                key.add(mainId.toString());
                if (mainEntity.getCtrlTypeProp() != null) {
                    // Control values come from the mutex record using the main entity's property
                    // names, so both tables need these columns.
                    String ctrlType = obj.getString(mainEntity.getCtrlTypeProp());
                    key.add(ctrlType);
                    // 主数据控制类型统一设到风险中，即使是其它实体的控制数据
                    baseRisk.setCtrlType(ctrlType);
                }
                if (mainEntity.getCtrlObjectProp() != null) {
                    long ctrlObjectId;
                    try {
                        // The reference id is read through the "_id" suffix. Any failure gives 0,
                        // which then appears in the key as "0".
                        ctrlObjectId = obj.getLong(mainEntity.getCtrlObjectProp() + "_id");
                    } catch (Exception e) {
                        // 取不到控制对象id时按0处理
                        ctrlObjectId = 0L;
                    }
                    key.add(Long.toString(ctrlObjectId));
                    // 主数据控制对象统一设到风险中，即使是其它实体的控制数据
                    baseRisk.setCtrlObjectId(ctrlObjectId);
                }
                // No set for this key means no main item shares this main id and control scope, so
                // no risk is raised.
                Set<Object> mainItemIds = keyMainItemMap.get(key.toString());
                if (mainItemIds == null) {
                    continue;
                }
                checkMutexItems(baseRisk, mainItemIds, obj, checkPropertyArr, 0);
            }
        }
    }

    /**
     * Walks checkPropertyArr from index. A reference with segments left recurses into that
     * reference, and a reference at the last segment yields the mutex id. A collection recurses
     * into each row with the next segment. For "entries.role", each entry's "role" primary key is
     * passed to check. Any other value stops the walk.
     */
    private void checkMutexItems(PermSodRisk baseRisk, Set<Object> mainItemIds, DynamicObject obj,
        String[] checkPropertyArr, int index) {
        if (obj == null) {
            return;
        }
        String property = checkPropertyArr[index++];
        Object checkObj = obj.get(property);
        if (checkObj instanceof DynamicObject) {
            DynamicObject checkDyObj = (DynamicObject)checkObj;
            // 还有后续属性，继续向下解析
            if (checkPropertyArr.length > index) {
                checkMutexItems(baseRisk, mainItemIds, checkDyObj, checkPropertyArr, index);
            }
            // 最后一个属性是一对一，指向互斥
            else if (checkPropertyArr.length == index) {
                Object mutexId = checkDyObj.getPkValue();
                check(baseRisk, mainItemIds, mutexId);
            }
        } else if (checkObj instanceof DynamicObjectCollection) {
            DynamicObjectCollection checkObjCol = (DynamicObjectCollection)checkObj;
            for (DynamicObject entryObj : checkObjCol) {
                checkMutexItems(baseRisk, mainItemIds, entryObj, checkPropertyArr, index);
            }
        }
    }

    /**
     * Emits one risk per main item in the set when both ids are in the rule's lists. For example,
     * items {A, B} and mutex C give (A,C) and (B,C). Ids are stored as strings, and the rule id
     * replaces the base risk's 0.
     */
    private void check(PermSodRisk baseRisk, Set<Object> mainItemIds, Object mutexId) {
        for (Object mainItem : mainItemIds) {
            // 用户绑定互斥子项，视为存在风险
            if (currentRule.getMainItemIds().contains(mainItem) && currentRule.getMutexItemIds().contains(mutexId)) {
                PermSodRisk riskItem = new PermSodRisk(currentRule.getId(), baseRisk.getRiskEntity(),
                    baseRisk.getRiskDataId(), baseRisk.getRiskDataNumber(), baseRisk.getRiskDataName());
                riskItem.setMainItemId(mainItem.toString());
                riskItem.setMutexItemId(mutexId.toString());
                riskItem.getSourceTypes().addAll(baseRisk.getSourceTypes());
                riskItem.setCtrlType(baseRisk.getCtrlType());
                riskItem.setCtrlObjectId(baseRisk.getCtrlObjectId());
                reporter.add(riskItem);
            }
        }
    }

    private PermSodRisk getBasePermSodRisk(DynamicObject obj, PermSodSourceType riskType, PermSodSourceType sourceType) {
        // The template carries rule id 0 and reads "number" and the localized "name" from the main
        // object.
        PermSodRisk riskItem = new PermSodRisk(0L, riskType.getValue(), obj.getPkValue(), obj.getString("number"),
            obj.getLocaleString("name"));
        riskItem.getSourceTypes().add(sourceType);
        return riskItem;
    }

    /**
     * 获取实体数据查询所需属性
     */
    private String getSelectProperties(PermSodEntity sodEntity, String... otherProperties) {
        // Order is main property, check property, control type, control object, then any extras.
        StringJoiner selectProperties = new StringJoiner(",");
        selectProperties.add(sodEntity.getMainProperty());
        selectProperties.add(sodEntity.getCheckProperty());
        if (sodEntity.getCtrlTypeProp() != null) {
            selectProperties.add(sodEntity.getCtrlTypeProp());
        }
        if (sodEntity.getCtrlObjectProp() != null) {
            selectProperties.add(sodEntity.getCtrlObjectProp());
        }
        if (otherProperties != null) {
            for (String prop : otherProperties) {
                selectProperties.add(prop);
            }
        }
        return selectProperties.toString();
    }

    /**
     * 获取互斥实体数据查询所需属性
     */
    private String getMutexSelectProperties() {
        // 互斥实体有启用属性时一并查询
        DynamicProperty enableProp =
            EntityMetadataCache.getDataEntityType(checkEntity.getEntityNumber()).getProperty("enable");
        String[] otherProperties = null;
        if (enableProp != null) {
            otherProperties = new String[] {"enable"};
        }
        return getSelectProperties(checkEntity, otherProperties);
    }
}
