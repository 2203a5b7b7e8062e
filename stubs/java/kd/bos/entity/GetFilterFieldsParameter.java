/*
 * Stand-in for the host platform: the request of a filter grid for its fields, on an entity of the
 * metadata files. It keeps the custom compare types registered per field key, so that a run can
 * print them.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONCreator;
import com.alibaba.fastjson2.annotation.JSONField;

import kd.bos.entity.filter.CompareType;

public class GetFilterFieldsParameter {

    private final MainEntityType dataEntityType;
    private boolean bCompatibleProductMode;
    private final Map<String, List<CompareType>> customCompareTypes = new LinkedHashMap<>();

    /** As the runner builds it from JSON: {"entityNumber": "..."}. */
    @JSONCreator
    public GetFilterFieldsParameter(@JSONField(name = "entityNumber") String entityNumber) {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    @JSONField(serialize = false)
    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public String getEntityNumber() {
        return dataEntityType.getName();
    }

    public boolean isbCompatibleProductMode() {
        return bCompatibleProductMode;
    }

    public void setbCompatibleProductMode(boolean bCompatibleProductMode) {
        this.bCompatibleProductMode = bCompatibleProductMode;
    }

    public void addCustomCompareTypes(String fieldKey, List<CompareType> compareTypes) {
        customCompareTypes.put(fieldKey, compareTypes);
    }

    public Map<String, List<CompareType>> getCustomCompareTypes() {
        return customCompareTypes;
    }
}
