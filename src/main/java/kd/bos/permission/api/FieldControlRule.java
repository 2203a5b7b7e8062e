package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Field rules of a user on an entity: fields the user may not see and fields the user may not edit.
 */
public class FieldControlRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> canNotReadFields = new HashSet<>();
    private Set<String> canNotWriteFields = new HashSet<>();

    public Set<String> getCanNotReadFields() {
        return canNotReadFields;
    }

    public Set<String> getCanNotWriteFields() {
        return canNotWriteFields;
    }
}
