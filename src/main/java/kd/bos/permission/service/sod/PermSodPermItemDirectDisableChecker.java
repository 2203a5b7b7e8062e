/*
 * Supplies the dimensions users have been denied directly (perm_disfunperm), limited to the check
 * user set: findUserPerm reads which rule items each user is denied, and findUserPermDimension
 * reads the denied dimensions through the shared findUserDirectPermDimension call.
 */
package kd.bos.permission.service.sod;

import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户直接权限禁用冲突
 */
public class PermSodPermItemDirectDisableChecker extends AbstractPermSodPermItemChecker {

    /**
     * userRange is the check user set, which PermSodPermItemDirectChecker.checkPermItem fills with
     * main-item holders.
     */
    public PermSodPermItemDirectDisableChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
        this.userRange = basePermItem.getCheckUserIds();
    }

    @Override
    protected PermSodSourceType getSourceType() {
        return PermSodSourceType.BOS_USER;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_USERPERMDETAIL;
    }

    @Override
    protected void findUserPermDimension(Set<Object> userIds, Set<Object> permItemIds, Map<Object, Map<Object, PermSodSet>> userPermItemDimMap) {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemDirectDisableChecker_1", "bos-mservice-permission"));
        findUserDirectPermDimension(userIds, permItemIds, userPermItemDimMap, true);
    }

    @Override
    protected void findUserPerm(Set<Object> userIds) {
        QFilter filter = getPermItemFilter(basePermItem.getPkPermItemMap().keySet());
        filter = filter.and(new QFilter("user", "in", userIds));
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("PermSodPermItemDirectDisableChecker.findUserPerm",
                "perm_disfunperm", "user,permitem,bizapp,entitytype", new QFilter[]{filter}, "")) {
            for (Row row : dataSet) {
                add(row.getLong("user"), getPermItemId(basePermItem, row));
            }
        }
    }

}
