package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

/**
 * 有权组织结果：是否拥有全部组织，否则为有权的组织ID
 */
public interface HasPermOrgResult extends Serializable {

    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
