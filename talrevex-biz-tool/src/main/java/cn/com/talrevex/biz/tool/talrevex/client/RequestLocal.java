package cn.com.talrevex.biz.tool.talrevex.client;

/**
 * 当前请求的上下文: the app the request being served belongs to, kept per thread.
 * Whoever serves the request (a filter of the host program) sets it and clears it afterwards.
 */
public final class RequestLocal {

    private static final ThreadLocal<Long> APP_ID = new ThreadLocal<>();

    private RequestLocal() {

    }

    /**
     * The current request's app id, or null when none was set in this thread.
     */
    public static Long getAppId() {
        return APP_ID.get();
    }

    /**
     * Sets the current request's app id; null clears it.
     */
    public static void setAppId(Long appId) {
        if (appId == null) {
            APP_ID.remove();
        } else {
            APP_ID.set(appId);
        }
    }
}
