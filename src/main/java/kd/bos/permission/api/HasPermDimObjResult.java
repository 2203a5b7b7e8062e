package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Dimension objects on which a user holds a permission: all of them, or the listed ones.
 */
public interface HasPermDimObjResult extends Serializable {

    boolean hasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
