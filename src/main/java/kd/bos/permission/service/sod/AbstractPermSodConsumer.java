/*
 * Gates scan callbacks on the shared reporter's stop flag and detail-count limit, and gives
 * subclasses query helpers that load enabled business roles and key-to-values relations.
 * Subclasses assign the reporter before any gated call; while it is null, every callback runs
 * without a check.
 */
package kd.bos.permission.service.sod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.IBaseCallbackHandler;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.IPermSodReporter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public abstract class AbstractPermSodConsumer implements Consumer<IBaseCallbackHandler> {

    /**
     * Shared with subclasses; when it is null, no stop or abort checks are made.
     */
    protected IPermSodReporter reporter;

    /**
     * Filled lazily by getRootOrgId and kept for the life of the instance.
     */
    private Long rootOrgId;

    @Override
    public void accept(IBaseCallbackHandler handler) {
        // Once the reporter reports a stop, every later handler is skipped silently, so a stopped
        // scan just does no more work.
        if (reporter != null) {
            if (reporter.isStop()) {
                return;
            }
        }
        handler.handle();
    }

    /**
     * 根据冲突明细数量，判断是否需要终止本次扫描
     * @param handler 未终止时执行的处理
     * @return true:终止 false:继续
     */
    protected boolean abort(IBaseCallbackHandler handler) {
        // The detail limit is checked first, but a false result does not prove the handler ran,
        // because accept may still skip it after a stop.
        if (reporter != null && reporter.isDetailCountAbort()) {
            reporter.addProgressMessage(
                ResManager.getKDString("AbstractPermSodConsumer_0", "bos-mservice-permission"));
            return true;
        }
        accept(handler);
        return false;
    }

    protected Long getRootOrgId() {
        // Only the first call queries the root organisation; later calls return the cached id.
        if (rootOrgId == null) {
            this.rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        }
        return rootOrgId;
    }

    protected Set<Object> getBizRoleIds(Collection roleIds) {
        // Matches business roles whose role_entry.role_visible is one of the given ids; the
        // overload then keeps only the enabled ones.
        QFilter roleFilter = new QFilter("role_entry.role_visible", QCP.in, roleIds);
        return getBizRoleIds(roleFilter);
    }

    protected Set<Object> getBizRoleIds(QFilter filter) {
        Set<Object> bizRoleIds = new HashSet<>(64);

        QFilter enableFilter = new QFilter("enable", QCP.equals, Boolean.TRUE);
        QFilter[] filters = new QFilter[] {filter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodConsumer.getBizRoleIds", "perm_busirole", "id", filters, "")) {
            for (Row row : dataSet) {
                bizRoleIds.add(row.get("id"));
            }
        }
        return bizRoleIds;
    }

    protected Map<Long, List<Long>> getRelations(String entityNumber, String keyProp, String valueProp, QFilter filter) {
        Map<Long, List<Long>> dataMap = new HashMap<>(64);
        String selectFields = keyProp + "," + valueProp;
        QFilter[] filters = new QFilter[] {filter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractPermSodPermItemChecker.getRelations",
            entityNumber, selectFields, filters, "")) {
            for (Row row : dataSet) {
                // Values are grouped by key in query order and duplicates are kept; rows
                // (g1,u1),(g1,u2),(g2,u1) give {g1:[u1,u2], g2:[u1]}.
                dataMap.computeIfAbsent(row.getLong(keyProp), v -> new ArrayList<>(64))
                .add(row.getLong(valueProp));
            }
        }
        return dataMap;
    }
}
