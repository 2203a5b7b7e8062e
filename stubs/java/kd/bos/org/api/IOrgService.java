/*
 * Stand-in for the host platform: the org service interface (served by kd.bos.org.OrgService).
 */
package kd.bos.org.api;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public interface IOrgService {

    DynamicObjectCollection getBizOrgs(String orgViewNum, QFilter filter, String selectFields, String orderBy, int top);

    DynamicObjectCollection getBizOrgs(String orgViewNum, QFilter filter, String selectFields, String orderBy, int start, int top);

    DynamicObjectCollection getAuthorizedBizOrgs(long userId, String orgViewNum, String entityNum, String permItemId,
                                                 String appId, QFilter filter, String selectFields, String orderBy, int start, int top);
}
