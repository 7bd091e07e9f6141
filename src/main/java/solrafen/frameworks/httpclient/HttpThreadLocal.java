package solrafen.frameworks.httpclient;

/**
 * Holds, per thread, the context of the last exchange the thread started through a client built
 * by HttpClientFactory, so code that finishes the transfer later (reading the body, for instance)
 * can add to it.
 */
public final class HttpThreadLocal {
    private static final ThreadLocal<HttpLocalContext> sCurrent = new ThreadLocal<HttpLocalContext>();

    private HttpThreadLocal() {
    }

    /**
     * The current thread's context, or null when the thread has made no exchange.
     */
    public static HttpLocalContext get() {
        return sCurrent.get();
    }

    public static void set(HttpLocalContext pContext) {
        sCurrent.set(pContext);
    }
}
