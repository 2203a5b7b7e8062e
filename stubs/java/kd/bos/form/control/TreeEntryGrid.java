/*
 * Stand-in for the host platform: a tree entry grid; its rows are given as plain maps (rows), which
 * the runner fills from the call's JSON argument.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class TreeEntryGrid {

    private List<Map<String, Object>> rows = new ArrayList<>();

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @JSONField(serialize = false)
    public EntryData getEntryData() {
        DynamicObjectType type = new DynamicObjectType("treeentryentity");
        DynamicObject[] objects = new DynamicObject[rows.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new DynamicObject(type);
            objects[i].getValues().putAll(rows.get(i));
        }
        return new EntryData(objects);
    }
}
