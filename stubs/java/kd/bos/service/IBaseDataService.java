/*
 * Stand-in for the host platform: the base-data control service interface (served by
 * kd.bos.service.BaseDataService).
 */
package kd.bos.service;

import java.util.Set;

import kd.bos.orm.query.QFilter;

public interface IBaseDataService {

    Boolean checkBaseDataCtrl(String entityNum);

    QFilter[] getBaseDataFilterWithOrgIds(Long userId, String appId, String entityNum, Set<Long> useOrgIds, boolean removeDup);
}
