/*
 * Offers a single static upgrade entry point that always throws a KDBizException with a localized
 * message from the bos-mservice-permission bundle, and does nothing else.
 */
package kd.bos.permission.servicehelper.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 管理员密码策略升级。
 * 代码中没有说明要改哪些密码策略设置，这里不做升级：调用即失败，脚本不会被记为已执行。
 */
public class AdminPswStrategyUpgradeService {

    public static void upgrade() {
        throw new KDBizException(ResManager.loadKDString("管理员密码策略的升级不可用。",
                "AdminPswStrategyUpgradeService_0", "bos-mservice-permission", new Object[0]));
    }
}
