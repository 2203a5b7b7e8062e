/*
 * Rebuilds the permission-controlled entity data in t_perm_ent. upgrade takes a distributed lock
 * and then runs handleUpgrade, which empties the table and refills it through
 * PermCommonUtil.initPermEntData, stamped with the current user and time. A failure is logged,
 * recorded as an operation log and rethrown, and the lock is released in every case.
 */
package kd.bos.permission.servicehelper.upgrade;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;

/**
 * //@description: 权限控制的实体数据初始化
 */
public class PermEntInitUpgradeService implements IPermUpgrade {

    private static final Log logger = LogFactory.getLog(PermEntInitUpgradeService.class);

    /**
     * 升级
     */
    @Override
    public PermResult upgrade() {
        DLock lock = null;
        try {
            // If DLock.create throws, lock stays null and the finally block skips unlock.
            lock = DLock.create("bos/permissinon/PermEntInitUpgradeService");
            lock.lock();
            try {
                handleUpgrade();
            } catch (Exception exp) {
                String errInfo = ResManager.getKDString("PermEntInitUpgradeService_0", "bos-mservice-permission",
                        new Object[]{exp.getMessage()});
                logger.warn(errInfo, exp);
                String opName = ResManager.getKDString("PermEntInitUpgradeService_1", "bos-mservice-permission",
                        new Object[0]);
                PermUpgradeService.addOperLog(errInfo, opName);
                // This rethrow compiles without a throws clause because handleUpgrade declares no
                // checked exceptions, so exp can only be unchecked here.
                throw exp;
            }
        } finally {
            if (null != lock) {
                lock.unlock();
            }
        }
        return PermResult.ok();
    }

    private void handleUpgrade() {
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();

        // 先清空原有的
        DB.execute(DBRoute.basedata, "truncate table " + "t_perm_ent");

        // Runs after the truncate above, so the table is rebuilt from empty using the single
        // timestamp and user id captured at the start.
        PermCommonUtil.initPermEntData(curTime, currUserId);
    }
}
