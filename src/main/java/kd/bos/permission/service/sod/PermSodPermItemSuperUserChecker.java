/*
 * Reports every enabled super-user as a risk of the current rule, without checking individual
 * permission items. It loads perm_superuser rows whose user is enabled, after addUserRangeFilter
 * is applied to the filter. It adds one BOS_USER risk per row with a user, tagged PERM_SUPERUSER.
 */
package kd.bos.permission.service.sod;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.sod.PermSodRisk;
import kd.bos.permission.api.sod.PermSodSourceType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * SOD-权限项-超级管理员分析
 */
public class PermSodPermItemSuperUserChecker extends AbstractPermSodPermItemChecker {
    public PermSodPermItemSuperUserChecker(PermSodPermItem basePermItem) {
        super(basePermItem);
    }

    @Override
    protected PermSodSourceType getSourceType() {
        return PermSodSourceType.PERM_SUPERUSER;
    }

    @Override
    protected PermSodSourceType getUserPermSourceType() {
        return PermSodSourceType.PERM_SUPERUSER;
    }

    @Override
    protected boolean checkPermItem() {
        reporter.addProgressMessage(ResManager.getKDString("PermSodPermItemSuperUserChecker_0", "bos-mservice-permission"));
        QFilter filter = new QFilter("user.enable", "=", Boolean.TRUE);
        // Called before the filter array is built, so any condition it adds applies to the load.
        addUserRangeFilter(filter);
        QFilter[] filters = new QFilter[] {filter};
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("perm_superuser",
            "user", filters);
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            DynamicObject userObj = obj.getDynamicObject("user");
            // Rows without a referenced user produce no risk.
            if (userObj == null) {
                continue;
            }
            long id = userObj.getLong("id");
            String number = userObj.getString("number");
            ILocaleString name = userObj.getLocaleString("name");
            // The risk is keyed by the current rule id and records the user's id, number and
            // localized name.
            PermSodRisk riskItem = new PermSodRisk(basePermItem.getCurrentRule().getId(),
                PermSodSourceType.BOS_USER.getValue(), Long.valueOf(id), number, name);
            riskItem.getSourceTypes().add(getSourceType());
            reporter.add(riskItem);
        }
        // Returns true whether or not any row was found.
        return true;
    }
}
