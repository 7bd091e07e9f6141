/*
 * Extends the Cloud Files client so a transfer can record its size in the HTTP context of the
 * calling thread, and so shutdown stops both the transaction listener and the HTTP connection
 * manager. transferFinished reads the context that HttpThreadLocal holds for the current thread,
 * so it only has an effect on a thread where that context was set. disconnect raises a shutdown
 * flag before anything else, and transferFinished checks that flag.
 */
package solrafen.clouds.openstack.swift.cloudfiles;

import solrafen.frameworks.httpclient.AsHttpCtxConstants;
import solrafen.frameworks.httpclient.HttpLocalContext;
import solrafen.frameworks.httpclient.HttpThreadLocal;
import solrafen.frameworks.httpclient.tx.TxListener;

import com.rackspacecloud.client.cloudfiles.FilesAuthorizationException;
import com.rackspacecloud.client.cloudfiles.FilesClient;
import com.rackspacecloud.client.cloudfiles.FilesResponse;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsFilesClient extends FilesClient implements AsHttpCtxConstants {

    static final Logger sLog = LoggerFactory.getLogger(AsFilesClient.class);

    private final TxListener mTxRecorder;

    /**
     * Volatile so that a flag set by disconnect on one thread is seen at once by transferFinished
     * running on transfer threads.
     */
    private volatile boolean mShuttingDown = false;

    public AsFilesClient(HttpClient pClient, String pUsername, String pPassword, String pAuthUrl, String pAccount,
            int pConnectionTimeOut, TxListener pTxRecorder) {
        super(pClient, pUsername, pPassword, pAuthUrl, pAccount, pConnectionTimeOut);
        mTxRecorder = pTxRecorder;
    }

    public void disconnect() {
        // Set before the listener and connection manager are stopped, so callbacks arriving during
        // or after the shutdown return early instead of writing to the context.
        mShuttingDown = true;
        if (mTxRecorder != null) mTxRecorder.shutDown();
        mClient.getConnectionManager().shutdown();
    }

    /**
     * Hands the request to the superclass unchanged.
     */
    @Override
    protected FilesResponse executeRequest(HttpRequestBase pMethod, HttpContext pContext)
        throws IOException, ClientProtocolException, FilesAuthorizationException {

        return super.executeRequest(pMethod, pContext);
    }

    public void transferFinished(Long pSize) {

        HttpLocalContext ctx = HttpThreadLocal.get();

        if (ctx == null || ctx.getHttpContext() == null) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("No context found, returning.");
            }
            return;
        }

        if (mShuttingDown) {
            if (sLog.isDebugEnabled()) {
                sLog.debug("Transfer finished called while shutting down, returning.");
            }
            return;
        }

        HttpContext httpCtx = ctx.getHttpContext();

        // Only positive sizes are stored: null or 0 leaves any size attribute already in the
        // context as it was.
        if (pSize != null && pSize.longValue() > 0) {
            httpCtx.setAttribute(AS_CTX_SIZE, pSize);
        }
    }
}
