package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.stub.Settings;

/**
 * Stand-in for the Cosmic platform's request context: the current user, tenant, account, org and
 * language (zh_CN), from the stand-in's settings.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId = Settings.get("kd.user.id", "1");
    private String userName = Settings.get("kd.user.name", "administrator");
    private final String tenantId = Settings.get("kd.tenant.id", "cosmic");
    private final String accountId = Settings.get("kd.account.id", "1001");
    private final long orgId = Long.parseLong(Settings.get("kd.org.id", "100000"));
    private final Lang lang = Lang.valueOf(Settings.get("kd.lang", "zh_CN"));

    public static RequestContext get() {
        return CURRENT.get();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    /**
     * The client type and login IP are fixed values in this stub, unlike the platform, where they
     * come from the current login session.
     */
    public String getClient() {
        return "console";
    }

    public String getLoginIP() {
        return "127.0.0.1";
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId()) + Long.toHexString(System.nanoTime());
    }
}
