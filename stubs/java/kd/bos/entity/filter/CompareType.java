/*
 * Stand-in for the host platform: a compare operator that a filter grid offers (id, group, name).
 */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A plain holder of a compare operator's settings; every field starts at zero, null or false until
 * set.
 */
public class CompareType {

    private int groupId;
    private String id;
    private LocaleString name;
    private boolean needInput;
    private String className;
    private int inputCtlType;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isNeedInput() {
        return needInput;
    }

    public void setNeedInput(boolean needInput) {
        this.needInput = needInput;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public int getInputCtlType() {
        return inputCtlType;
    }

    public void setInputCtlType(int inputCtlType) {
        this.inputCtlType = inputCtlType;
    }
}
