package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Field rules of a user on an entity, one per field-permission scheme.
 */
public class FieldControlRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<FieldControlRule> fieldControlRules = new ArrayList<>();

    public List<FieldControlRule> getFieldControlRules() {
        return fieldControlRules;
    }
}
