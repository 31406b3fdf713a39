// Stand-in of the host platform: the current request's user, organisation, language and account (from settings).
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.standin.Settings;

public class RequestContext {

    private static final String TRACE_ID = Long.toHexString(System.nanoTime());

    public static RequestContext get() {
        // Each call returns a new object that reads the settings, unlike the platform, which
        // returns the context bound to the current thread.
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Settings.userId();
    }

    public String getUserId() {
        return String.valueOf(Settings.userId());
    }

    public String getUserName() {
        return Settings.userName();
    }

    public long getOrgId() {
        return Settings.orgId();
    }

    public Lang getLang() {
        return Lang.get();
    }

    public String getAccountId() {
        return "standin";
    }

    public String getTenantId() {
        return "standin";
    }

    public String getTraceId() {
        return TRACE_ID;
    }

    public String getGlobalSessionId() {
        return "session-" + Settings.userId();
    }
}
