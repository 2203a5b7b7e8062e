/*
 * Stand-in for the host platform: one privacy (encrypted field) value of a business row, changed
 * in place by batch encryption and decryption. fieldType is a java.sql.Types code.
 */
package kd.bos.db.privacy.model;

import java.io.Serializable;

public class PrivacyDataModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object bizId;
    private Object value;
    private String encryptValue;
    private int fieldType;

    public Object getBizId() {
        return bizId;
    }

    public void setBizId(Object bizId) {
        this.bizId = bizId;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getEncryptValue() {
        return encryptValue;
    }

    public void setEncryptValue(String encryptValue) {
        this.encryptValue = encryptValue;
    }

    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }
}
