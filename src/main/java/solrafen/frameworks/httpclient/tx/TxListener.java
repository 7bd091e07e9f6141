package solrafen.frameworks.httpclient.tx;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Told of every HTTP exchange of a client built by HttpClientFactory.
 */
public interface TxListener {

    /**
     * The response headers have arrived; the body, if any, has not been read yet. The listener may
     * replace the response's entity, for instance to see when the body has been read.
     */
    void responseReceived(HttpContext pContext, HttpUriRequest pRequest, HttpResponse pResponse);

    /**
     * The exchange failed without a response.
     */
    void requestFailed(HttpContext pContext, HttpUriRequest pRequest, Exception pException);

    /**
     * The client is shutting down: finish what is pending.
     */
    void shutDown();
}
