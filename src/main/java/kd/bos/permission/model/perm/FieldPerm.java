/*
 * Describes one field rule of a user: the app and entity, the field, and how that field is
 * controlled, each with a readable name beside its key. It is a mutable bean with only the default
 * constructor and no validation. UserFieldPerm collects it in a Set, but it overrides neither
 * equals nor hashCode, so that set tells elements apart by identity alone, and two rules that look
 * equal both stay.
 */
package kd.bos.permission.model.perm;

/**
 * One field rule of a user: field, control mode and their descriptions.
 */
public class FieldPerm {

    private String appId;
    private String appName;
    private String entityNumber;
    private String entityName;
    private String fieldName;
    private String fieldComment;
    private String controlMode;
    /**
     * Text for controlMode, set separately and not derived from it.
     */
    private String controlModeDesc;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }
}
