/*
 * Always reports failure with a localized message; no rules are read or written.
 */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.model.PermResult;

/**
 * 通用角色数据规则升级到新模型。
 * 代码中没有说明迁移要从旧模型复制哪些规则，这里不做迁移：升级返回失败，脚本不会被记为已执行。
 */
public class UpgradeRoleDataRuleNewModelUtil {

    /**
     * The mode argument is not read.
     */
    public static PermResult upgrade(int mode) {
        return PermResult.fail(ResManager.loadKDString("通用角色数据规则新模型的升级不可用。",
                "UpgradeRoleDataRuleNewModelUtil_0", "bos-mservice-permission", new Object[0]));
    }
}
