/*
 * Resets the LICENCE-SIGNATURE encryption scheme of one tenant and account: its database row gets
 * a new id and a blank key, and the public key and scheme caches are then refreshed. The work runs
 * under a distributed lock keyed by tenant and account, inside a new transaction. When the calling
 * thread's RequestContext belongs to another tenant or account, the reset is submitted to the
 * permission thread pool with a context built for the target and the caller waits for its result.
 */
package kd.bos.permission.service.scheme;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.SessionIdUtils;
import kd.bos.base.common.thread.PermTaskType;
import kd.bos.base.common.thread.PermThreadPools;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.trace.util.TraceIdUtil;

public class LicenceSchemeService {
    private static final Log LOG = LogFactory.getLog(LicenceSchemeService.class);

    /**
     * Target tenant and account, which may differ from those in the caller's RequestContext.
     */
    final String tenantId;

    final String accountId;

    public LicenceSchemeService(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public PermResult reset() {
        // One lock per tenant and account keeps two resets of the same scheme from running at
        // once; it is held until either path returns, including the wait on the thread pool.
        String lockKey = "LicenceSchemeService_" + this.tenantId + "_" + this.accountId;
        try(DLock lock = DLock.create(lockKey)) {
            lock.lock();
            RequestContext requestContext = RequestContext.get();
            String currentTenantId = requestContext.getTenantId();
            String currentAccount = requestContext.getAccountId();

            // The new id is generated before choosing a path, so both paths write and cache the
            // same value.
            long newId = DB.genLongId("t_perm_encryptionscheme");

            if (!StringUtils.equals(currentTenantId, this.tenantId) || !StringUtils.equals(currentAccount, this.accountId)) {
                // 当前线程上下文不是租户的上下文, 则采用租户线程池+新的上下文处理
                return this.resetOther(newId);
            }
            return this.reset(newId);
        }
    }

    /**
     * Failures are caught, logged and rolled back, then returned as a failed PermResult instead of
     * thrown.
     */
    private PermResult reset(long newId) {
        try (TXHandle commonTx = TX.requiresNew()) {
            try {
                // 1. 重置数据库表的 fschemekey 字段
                this.resetSchemeKey(newId);

                // 2. 重置缓存
                this.resetSchemeCache(newId);

                return PermResult.ok();
            } catch (Exception e) {
                LOG.error("Reset Current Env License Scheme Error", e);
                commonTx.markRollback();
                return PermResult.fail(e.getMessage());
            }
        }
    }

    private PermResult resetOther(long newId) {
        // The lambda calls the same reset as the local path, but it runs on a pool thread under
        // the context from switchOtherContext.
        Callable<PermResult> callable = () -> this.reset(newId);
        RequestContext requestContext = this.switchOtherContext();
        Future<PermResult> future = PermThreadPools.submit(
                callable,
                PermTaskType.PERM_OTHER_ENV_LICENSE_SCHEME_RESET,
                requestContext);
        try {
            // 等待结果
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            LOG.error("reset TenantId: {} Account: {} License Scheme error", this.tenantId, this.accountId, e);
            return PermResult.fail(e.getMessage());
        }
    }

    private void resetSchemeKey(long newId) {
        // Sets fschemekey to a single space and replaces fid on every row whose fnumber is
        // LICENCE-SIGNATURE.
        String sql = "update t_perm_encryptionscheme set fschemekey = ?, fid = ? where fnumber = 'LICENCE-SIGNATURE' ";
        DB.execute(DBRoute.base, sql, new Object[]{" ", newId});
    }

    /**
     * Order is clearing the public key cache, writing the public key back to the database, then
     * pointing the scheme cache at the new id.
     */
    private void resetSchemeCache(long newId) {
        SchemeUtil.resetPublicKeyCache();
        SchemeUtil.resetPublicKeyIntoDb();
        SchemeUtil.updateSchemeCache(String.valueOf(newId), "LICENCE-SIGNATURE");
    }

    /**
     * Builds a fresh context carrying the target tenant and account, a new trace id and session
     * id, and the current thread's language.
     */
    private RequestContext switchOtherContext() {
        RequestContext requestContext = RequestContext.create(false);
        String ua = "ResetLicenseScheme_" + this.tenantId + "_" + this.accountId;
        requestContext.setUserAgent(ua);
        requestContext.setClient(ua);
        requestContext.setTraceId(TraceIdUtil.createTraceIdString());
        requestContext.setTenantId(this.tenantId);
        requestContext.setAccountId(this.accountId);
        requestContext.setUserId("1");
        requestContext.setLang(Lang.get());
        requestContext.setGlobalSessionId(SessionIdUtils.newSessionId());
        return requestContext;
    }
}
