/*
 * Stand-in for the host platform: base-data control. The controlled entities are listed in the host
 * table t_bas_basedatactrl; a controlled entity's rows are shared with the organisations in their
 * use-org field (useorg), so the filter keeps the rows of the given use orgs.
 */
package kd.bos.service;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class BaseDataService implements IBaseDataService {

    @Override
    public Boolean checkBaseDataCtrl(String entityNum) {
        return DB.query(DBRoute.base, "SELECT 1 FROM t_bas_basedatactrl WHERE fentitynum = ?", new Object[]{entityNum},
                rs -> rs.next());
    }

    @Override
    public QFilter[] getBaseDataFilterWithOrgIds(Long userId, String appId, String entityNum, Set<Long> useOrgIds, boolean removeDup) {
        return useOrgIds == null || useOrgIds.isEmpty() ? new QFilter[0] : new QFilter[]{new QFilter("useorg", "in", useOrgIds)};
    }
}
