/*
 * Gathers, for one common role, the distinct app and entity pairs covered by its data rules and
 * its property data rules, and wraps them for the permission log.
 */
package kd.bos.permission.log.helper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.util.StringUtils;

/**
 * 通用角色的权限日志帮助类
 */
public class PermRoleLogHelper {

    /**
     * 角色的数据规则（含属性数据规则）涉及的“应用ID|实体编码”，角色为空时返回 null
     */
    public static LogNewDataRuleWrapper getNewDataRule(String comRoleId, String langStr) {
        if (StringUtils.isEmpty(comRoleId)) {
            // Callers must handle null here; a role that has no rules still yields a wrapper,
            // holding an empty set.
            return null;
        }
        Set<String> roleIds = Collections.singleton(comRoleId);
        // Keys have the form appId + "|" + entityNumber, so an entity that has both a data rule
        // and a property data rule appears only once in the set.
        Set<String> appEntitySet = new HashSet<>(8);
        for (NewDrPerm one : PermRoleHelper.getNewDrPermSetMap(roleIds, null).getOrDefault(comRoleId, new HashSet<>(0))) {
            appEntitySet.add(one.getAppId() + "|" + one.getEntityNumber());
        }
        for (NewDrPrPerm one : PermRoleHelper.getNewDrPrPermSetMap(roleIds, null).getOrDefault(comRoleId, new HashSet<>(0))) {
            appEntitySet.add(one.getAppId() + "|" + one.getEntityNumber());
        }
        return new LogNewDataRuleWrapper(appEntitySet);
    }
}
