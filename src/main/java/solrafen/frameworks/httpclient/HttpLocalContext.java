package solrafen.frameworks.httpclient;

import org.apache.http.protocol.HttpContext;

/**
 * The HTTP context of the last exchange a thread made through a client built by
 * HttpClientFactory; see HttpThreadLocal.
 */
public class HttpLocalContext {
    private final HttpContext mHttpContext;

    public HttpLocalContext(HttpContext pHttpContext) {
        mHttpContext = pHttpContext;
    }

    public HttpContext getHttpContext() {
        return mHttpContext;
    }
}
