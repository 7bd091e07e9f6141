package solrafen.frameworks.httpclient;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Classifies HTTP client failures; connectors extend it with their own rules.
 */
public class HttpErrors {

    /**
     * Whether the throwable or one of its causes is a transient network failure that a new
     * attempt may not meet: a refused or reset connection (SocketException), a connect or read
     * timeout, a server that closed the connection without answering, or a body cut short.
     */
    protected static boolean hasRecoverableCause(Throwable pThrowable) {
        Throwable t = pThrowable;
        // The depth bound guards against cause chains that loop.
        for (int depth = 0; t != null && depth < 32; depth++) {
            if (t instanceof SocketException
                    || t instanceof SocketTimeoutException
                    || t instanceof ConnectTimeoutException
                    || t instanceof NoHttpResponseException
                    || t instanceof ConnectionClosedException) {
                return true;
            }
            t = t.getCause();
        }
        return false;
    }
}
