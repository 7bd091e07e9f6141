package solrafen.frameworks.httpclient;

import solrafen.frameworks.httpclient.tx.TxListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.AuthenticationStrategy;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectStrategy;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds HTTP clients from an HttpClientConfig. A client may be used from several threads at
 * once: it keeps a pool of connections. Its params (getParams()) may be changed afterwards, for
 * instance with ConnRouteParams.setLocalAddress. Every exchange is reported to the client's
 * transaction listener, if any, and sets the thread's HttpThreadLocal context.
 */
@SuppressWarnings("deprecation")
public class HttpClientFactory {
    private static final Logger sLog = LoggerFactory.getLogger(HttpClientFactory.class);

    /**
     * Keeps the address of the server that answers, while the connection is still at hand.
     */
    private static final HttpResponseInterceptor REMOTE_IP = (pResponse, pContext) -> {
        Object conn = pContext.getAttribute(ExecutionContext.HTTP_CONNECTION);
        if (conn instanceof HttpInetConnection) {
            InetAddress addr = ((HttpInetConnection) conn).getRemoteAddress();
            if (addr != null) {
                pContext.setAttribute(AsHttpCtxConstants.AS_CTX_REMOTE_IP, addr.getHostAddress());
            }
        }
    };

    private final HttpClientConfig mConfig;

    public HttpClientFactory(HttpClientConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * A client without transaction listener; see the three-argument form.
     */
    public HttpClient createHttpClient(ClientConnectionManager pConnManager, HttpParams pParams) {
        return createHttpClient(pConnManager, pParams, null);
    }

    /**
     * Builds a client.
     *
     * @param pConnManager the connection manager to use, or null for a new pool sized by the config
     * @param pParams the params to use, or null for new ones; the config's settings are set in them
     * @param pListener told of every exchange, or null
     * @return the client
     */
    public HttpClient createHttpClient(ClientConnectionManager pConnManager, HttpParams pParams,
            TxListener pListener) {
        ClientConnectionManager connManager = pConnManager;
        if (connManager == null) {
            PoolingClientConnectionManager pool = new PoolingClientConnectionManager();
            pool.setMaxTotal(mConfig.getMaxConnections());
            pool.setDefaultMaxPerRoute(mConfig.getMaxConnectionsPerRoute());
            connManager = pool;
        }
        HttpParams params = pParams;
        if (params == null) {
            params = new BasicHttpParams();
            DefaultHttpClient.setDefaultHttpParams(params);
        }
        HttpConnectionParams.setConnectionTimeout(params, mConfig.getConnectionTimeoutMs());
        HttpConnectionParams.setSoTimeout(params, mConfig.getSocketTimeoutMs());
        HttpConnectionParams.setSocketBufferSize(params, mConfig.getSocketBufferSize());
        if (mConfig.getUserAgent() != null) {
            HttpProtocolParams.setUserAgent(params, mConfig.getUserAgent());
        }
        String localAddr = mConfig.getHttpRouteLocalAddress();
        if (localAddr != null && localAddr.length() > 0) {
            try {
                ConnRouteParams.setLocalAddress(params, InetAddress.getByName(localAddr));
            } catch (UnknownHostException e) {
                sLog.error("Error resolving local address: " + localAddr + ", err: " + e, e);
            }
        }
        return new TxHttpClient(connManager, params, pListener);
    }

    /**
     * A client whose request director reports each exchange.
     */
    private static final class TxHttpClient extends DefaultHttpClient {
        private final TxListener mListener;

        TxHttpClient(ClientConnectionManager pConnManager, HttpParams pParams, TxListener pListener) {
            super(pConnManager, pParams);
            mListener = pListener;
            addResponseInterceptor(REMOTE_IP);
        }

        @Override
        protected RequestDirector createClientRequestDirector(HttpRequestExecutor pRequestExec,
                ClientConnectionManager pConnManager, ConnectionReuseStrategy pReuseStrat,
                ConnectionKeepAliveStrategy pKeepAliveStrat, HttpRoutePlanner pRoutePlanner,
                HttpProcessor pHttpProcessor, HttpRequestRetryHandler pRetryHandler,
                RedirectStrategy pRedirectStrategy, AuthenticationStrategy pTargetAuthStrategy,
                AuthenticationStrategy pProxyAuthStrategy, UserTokenHandler pUserTokenHandler,
                HttpParams pParams) {
            return new TxRequestDirector(super.createClientRequestDirector(pRequestExec, pConnManager,
                    pReuseStrat, pKeepAliveStrat, pRoutePlanner, pHttpProcessor, pRetryHandler,
                    pRedirectStrategy, pTargetAuthStrategy, pProxyAuthStrategy, pUserTokenHandler,
                    pParams), mListener);
        }
    }

    /**
     * Runs one exchange (with its retries and redirects) through the client's own director: marks
     * its start in the context, makes the context the thread's current one, and tells the
     * listener of the response or the failure.
     */
    private static final class TxRequestDirector implements RequestDirector {
        private final RequestDirector mDirector;
        private final TxListener mListener;

        TxRequestDirector(RequestDirector pDirector, TxListener pListener) {
            mDirector = pDirector;
            mListener = pListener;
        }

        @Override
        public HttpResponse execute(HttpHost pTarget, HttpRequest pRequest, HttpContext pContext)
                throws HttpException, IOException {
            pContext.setAttribute(AsHttpCtxConstants.AS_CTX_START_MILLIS, System.currentTimeMillis());
            HttpThreadLocal.set(new HttpLocalContext(pContext));
            HttpResponse result;
            try {
                result = mDirector.execute(pTarget, pRequest, pContext);
            } catch (HttpException | IOException | RuntimeException e) {
                if (mListener != null) {
                    mListener.requestFailed(pContext, asUriRequest(pTarget, pRequest), e);
                }
                throw e;
            }
            if (mListener != null) {
                mListener.responseReceived(pContext, asUriRequest(pTarget, pRequest), result);
            }
            return result;
        }

        private static HttpUriRequest asUriRequest(HttpHost pTarget, HttpRequest pRequest) {
            return pRequest instanceof HttpUriRequest ? (HttpUriRequest) pRequest
                    : HttpRequestWrapper.wrap(pRequest, pTarget);
        }
    }
}
