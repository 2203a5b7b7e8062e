package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * Organisations on which a user holds a permission: all of them, or the listed ones.
 */
public interface HasPermOrgResult extends Serializable {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
