/*
 * Stand-in for the host platform's RequestContext: who is calling (user id, login org, account).
 * The caller (a test or the example) creates one, sets its fields and makes it current with set().
 * One current context for the whole process; Host.reset() puts a fresh empty one in place
 * (user "0", org 0, account "0").
 */
package kd.bos.context;

import kd.bos.stub.Host;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    static {
        Host.onReset(() -> current = new RequestContext());
    }

    private String userId = "0";
    private long orgId;
    private String accountId = "0";

    /** The current context. */
    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    /** Makes ctx the current context (stand-in only). */
    public static void set(RequestContext ctx) {
        current = ctx == null ? new RequestContext() : ctx;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
