/*
 * Stand-in for the host platform: the thread-bound request context (current user, org, tenant,
 * account, language). The runner and the tests set it; a thread without one gets user 1.
 */
package kd.bos.context;

import java.io.Serializable;

import kd.bos.lang.Lang;

/**
 * get() binds a new default context to the thread on its first call, so later calls on that thread
 * share and change the same object; create(false) returns a context that is not bound.
 */
public class RequestContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String userId = "1";
    private long orgId = 100000L;
    private String tenantId = "tenant";
    private String accountId = "1";
    private Lang lang = Lang.zh_CN;
    private String client = "runner";
    private String loginIP = "127.0.0.1";
    private String userAgent;
    private String traceId;
    private String globalSessionId;

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext create(boolean setToCurrentThread) {
        RequestContext ctx = new RequestContext();
        if (setToCurrentThread) {
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public long getCurrUserId() {
        // A user id set to non-numeric text makes this throw NumberFormatException.
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }
}
